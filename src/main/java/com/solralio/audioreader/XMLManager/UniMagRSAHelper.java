package com.solralio.audioreader.XMLManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import android.util.Base64;

/**
 * Recovers the SHA-1 digest that is signed into the configuration XML (RSA, PKCS#1 v1.5), using
 * the public key of the key pair that signed res/raw/config.xml.
 */
class UniMagRSAHelper {
	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxFxCbk1Q1RYoJZP6Q21ZOhWUC56D4eGUFOt15M7ZByIlb0Nq2TukBwX/wBPA7ONdC6qMxTipoZMKWx65snpezfzkiQfqSAMxC2paKXmAS5GNOFxhNFaiAxmU7Fha8xKjL9y3xV2wctw+rwNPEWdw/xpcSVq6NnsWNEdtMx/wbQEqAYm/CDTYV93bytjOoVCsQGlT1IVnmpnP6EungL/kZ1fnwmwvwc0eU6wKsZFhdsiSi77BpLkPtm5F1UyFSRPzhXOGmL0HSZMmlwnNJcsJzPEr4SRaGVZAzMtAF/jQgF9L3b0gHpu2+HILH1sgAo+6EkKDwIi6Z3/XX8SKpWjXEQIDAQAB";

	/**
	 * Returns the signed digest, or null when the data was not signed with this key.
	 */
	public static byte[] Decrypt(byte[] encryptedDigest) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(encryptedDigest);
		} catch (Exception e) {
			return null;
		}
	}
}
