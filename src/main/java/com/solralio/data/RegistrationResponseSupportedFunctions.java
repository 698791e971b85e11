/*
 * Describes one supported function by id and processor name; the constructor starts its list of
 * transaction types empty.
 */
package com.solralio.data;

import java.util.Vector;

public class RegistrationResponseSupportedFunctions {
	public String mFunctionId;
	public String mProcessorName;
	public Vector<RegistrationResponseSupportedFunctionsTransactionType> mTransactionTypeVector;

	public RegistrationResponseSupportedFunctions() {
		mTransactionTypeVector = new Vector<RegistrationResponseSupportedFunctionsTransactionType>(
				1, 1);
	}

}
