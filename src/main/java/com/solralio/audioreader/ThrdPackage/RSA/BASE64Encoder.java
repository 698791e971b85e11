/*
 * Gives bytes as Base64 text on one line, with no line breaks.
 */
package com.solralio.audioreader.ThrdPackage.RSA;

import android.util.Base64;

public class BASE64Encoder {
	public String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
