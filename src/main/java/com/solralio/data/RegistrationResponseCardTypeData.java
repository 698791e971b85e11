/*
 * One card type name from a registration response and its enabled flag.
 */
package com.solralio.data;

public class RegistrationResponseCardTypeData {
	public String mCardName = "";
	public boolean mIsEnabled = false;
}
