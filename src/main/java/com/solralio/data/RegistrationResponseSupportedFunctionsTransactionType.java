/*
 * Names one transaction type of a supported function and its enabled flag.
 */
package com.solralio.data;

public class RegistrationResponseSupportedFunctionsTransactionType {
	public String mTransactionType;
	public boolean mIsEnabled;
}
