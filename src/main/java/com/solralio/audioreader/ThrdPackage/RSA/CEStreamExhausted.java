package com.solralio.audioreader.ThrdPackage.RSA;

import java.io.IOException;

/******************************************************
 * The CEStreamExhausted is raised when the
 * stream size is exhausted.
 *****************************************************/
public class CEStreamExhausted extends IOException{

	/**
	 * Only the implicit no-argument constructor exists, so instances carry no message.
	 */
	private static final long serialVersionUID = -6491574293719543403L;

}
