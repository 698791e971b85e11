package com.solralio.audioreader.ThrdPackage.RSA;

import java.io.IOException;

/******************************************************
 * The CEFormatException is raised when an error exists
 * with the coding of a CE key.
 *****************************************************/
public class CEFormatException extends IOException {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the class shape stays the
	 * same.
	 */
	private static final long serialVersionUID = 2437493306103718410L;


	public CEFormatException(String cause) {
		super(cause);
	}

}
