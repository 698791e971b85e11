package com.solralio.audioreader.XMLManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class is used to calculate a message digest (or hash) on data.
 * It uses the JCA security framework.
 */
class UniMagMsgDigestHelper {

	//=========================================================
	//****                STATIC FUNCTIONS               *****
	//=========================================================
	
	/**
	 * This function returns a message digest calculated from the input plain text.
	 * The message digest or hash is calculated using a secure hash algorithm - SHA-1.
	 * <p>
	 * @param plainText	Contains bytes of the input plain text to calculate the message digest on.
	 * @return			Byte array of the message digest, or null if SHA-1 is unavailable.
	 */
	public static byte[] getMessageDigest(byte[] plainText) {
		// Stays null when SHA-1 is unavailable, so callers must check for null.
		byte[] msgDigest = null;
		
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			
			// A null plainText throws here, and that exception is not caught.
			messageDigest.update(plainText);
			// Returns 20 bytes for SHA-1; a new MessageDigest per call means calls share no state.
			msgDigest = messageDigest.digest();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return msgDigest;
	}
			
	
}
