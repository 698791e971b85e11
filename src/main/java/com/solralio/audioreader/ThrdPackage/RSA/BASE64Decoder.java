package com.solralio.audioreader.ThrdPackage.RSA;

import java.io.IOException;

import android.util.Base64;

/**
 * The config's element names and numbers pass through here as well as its base64 digest. Text
 * that is not whole base64 quanta is returned as its own bytes, so every character of it stays
 * under the digest.
 */
public class BASE64Decoder {
	public byte[] decodeBuffer(String text) throws IOException {
		String s = text.replaceAll("\\s", "");
		if (s.length() % 4 == 0 && s.matches("[A-Za-z0-9+/]*={0,2}"))
			return Base64.decode(s, Base64.DEFAULT);
		return s.getBytes("UTF-8");
	}
}
