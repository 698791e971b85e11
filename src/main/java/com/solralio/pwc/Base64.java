package com.solralio.pwc;

/** Base64 text of binary data (the signature images sent to the gateway). */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
