/*
 * Carries the fields of a registration response, plus vectors of card types and supported
 * functions, and joins the enabled entries into strings separated by '|'. Both vectors start with
 * capacity one and grow by one, and the two join methods only read them.
 */
package com.solralio.data;

import java.util.Vector;

public class RegistrationResponseData {
	public String RESPONSE_TEXT = "";
	public String RESULT = "";
	public String RESULT_CODE = "";
	public String VSP_TRXID = "";
	public String VSP_CODE = "";
	public String VSP_RESULTDESC = "";
	public String TERMINATION_STATUS = "";
	public String DEVICEKEY = "";

	public Vector<RegistrationResponseCardTypeData> mRegistrationResponseCardTypeDataVector = new Vector<RegistrationResponseCardTypeData>(
			1, 1);

	public Vector<RegistrationResponseSupportedFunctions> mRegistrationResponseSupportedFunctionsVector = new Vector<RegistrationResponseSupportedFunctions>(
			1, 1);

	public void clearFields() {

	}

	/**
	 * Joins the names of enabled card types in vector order, e.g. VISA enabled, MC disabled, AMEX
	 * enabled gives "VISA|AMEX"; returns "" when none is enabled or the vector is empty.
	 */
	public String GetAcceptedCardsCombined() {
		String res = "";
		for (int i = 0; i < mRegistrationResponseCardTypeDataVector.size(); i++) {
			if (mRegistrationResponseCardTypeDataVector.elementAt(i).mIsEnabled) {
				if (res.length() > 0) {
					res += "|";
				}

				res += mRegistrationResponseCardTypeDataVector.elementAt(i).mCardName;

				setTransaction(mRegistrationResponseCardTypeDataVector
						.elementAt(i).mCardName);
			}
		}
		return res;
	}

	private void setTransaction(String cardName) {

	}

	public String GetVisaAvailableTransaction() {
		String res = "";
		for (int i = 0; i < mRegistrationResponseSupportedFunctionsVector
				.size(); i++) {
			RegistrationResponseSupportedFunctions supportedFunction = mRegistrationResponseSupportedFunctionsVector
					.elementAt(i);
			// Only the first function whose id is CREDIT is used, because the break skips any
			// later one; each mFunctionId checked must be non-null, since equals is called on it.
			if (supportedFunction.mFunctionId.equals("CREDIT")) {
				for (int j = 0; j < supportedFunction.mTransactionTypeVector.size(); j++) {
					if (supportedFunction.mTransactionTypeVector.elementAt(j).mIsEnabled) {
						if (res.length() > 0) {
							res += "|";
						}
						res += supportedFunction.mTransactionTypeVector.elementAt(j).mTransactionType;
						setTransaction(supportedFunction.mTransactionTypeVector
								.elementAt(j).mTransactionType);
					}
				}
				break;
			}
		}
		return res;
	}

}
