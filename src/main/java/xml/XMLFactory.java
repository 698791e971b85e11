/*
 * Builds the XML request strings the payment client sends, with one static method per request:
 * sale, void, completion, add-tip, refund, signature upload, last-transaction and day-summary
 * reports, transaction search and registration. Each method concatenates a single TRANSACTION
 * element by hand and returns it without sending anything. Every builder except registration reads
 * its identity fields (client id, serial number, device type, device key) from the shared
 * SharedData.msCurrClientData, so that object must be populated before they are called.
 * GetTransactionXML also writes back into shared state, so its side effects carry over to later
 * calls of the other builders.
 */
package xml;

import static com.solralio.pwc.GatewayImpl.escapeXml;

import solralio.payware.data.ClientData;
import solralio.payware.data.SharedData;
import solralio.payware.data.TransactionData;

public class XMLFactory {
	/**
	 * Assembles the main sale request from a TransactionData and picks exactly one card-data block
	 * by priority: encrypted data, then raw track data, then the VF1 reader fields, otherwise
	 * keyed account details. For example, with ENCRYPTED_DATA "" and TRACK_DATA "xyz", only
	 * TRACK_DATA is written and the VF1 and keyed fields are ignored. A PIN adds debit elements.
	 * Then the amount and reference fields common to every path are appended, followed by the
	 * optional COL_2 to COL_7 entries taken from SharedData.
	 */
	public static String GetTransactionXML(TransactionData transactionData) {
		// Client 2 always uses a fixed set of account settings
		if (SharedData.msCurrClientData.mId == 2) {
			SharedData.msCurrClientData.mId = 2;
			SharedData.msCurrClientData.CLIENT_ID = "CLIENT_ID_PLACEHOLDER";
			SharedData.msCurrClientData.DEVTYPE = "IPHONE";
			SharedData.msCurrClientData.SERIAL_NUM = "10000000000000000000";
			SharedData.msCurrClientData.DEVICE_KEY = "DEVICE_KEY_PLACEHOLDER";
			SharedData.msCurrClientData.LAST_KEY_OBTAINED = "January 1st, 2010";
			SharedData.msCurrClientData.LAST_RESYNC = "January 1st, 2010";
			SharedData.msCurrClientData.CC_NUMBER = "CARD_NUMBER_PLACEHOLDER";
			SharedData.msCurrClientData.EXPIRE = "03/22";
			SharedData.msCurrClientData.AMOUNT = 100;
		}
		String strXML = "<TRANSACTION>";
		strXML += "<CLIENT_ID>" + SharedData.msCurrClientData.CLIENT_ID + "</CLIENT_ID>";
		strXML += "<SERIAL_NUM>" + SharedData.msCurrClientData.SERIAL_NUM + "</SERIAL_NUM>";
		strXML += "<DEVTYPE>" + SharedData.msCurrClientData.DEVTYPE + "</DEVTYPE>";
		strXML += "<DEVICEKEY>" + SharedData.msCurrClientData.DEVICE_KEY + "</DEVICEKEY>";
		strXML += "<VERSION>" + SharedData.msVersion + "</VERSION>";
		strXML += "<FUNCTION_TYPE>PAYMENT</FUNCTION_TYPE>";
		strXML += "<PAYMENT_TYPE>CREDIT</PAYMENT_TYPE>";
		strXML += "<COMMAND>" + transactionData.COMMAND + "</COMMAND>";
		// An empty string means "absent" in this chain, so ENCRYPTED_DATA, TRACK_DATA and
		// EncodedTrack2_VR1_String must be non-null; a null reaching any of these length() calls
		// throws NullPointerException.
		if (transactionData.ENCRYPTED_DATA.length() > 0) {
			strXML += "<IDT_TD>" + transactionData.ENCRYPTED_DATA + "</IDT_TD>";
		} else {
			if (transactionData.TRACK_DATA.length() > 0) {
				strXML += "<TRACK_DATA>" + transactionData.TRACK_DATA
						+ "</TRACK_DATA>";
			} else {
				// Reader branch, reached only when both encrypted and track data are empty; the
				// serial, KSN, encoded track and device details all come from the VR1 fields of
				// the same TransactionData.
				if (transactionData.EncodedTrack2_VR1_String.length() > 0) {
					strXML += "<VF1_SERIALNUM>"
							+ transactionData.PTID_VR1_String
							+ "</VF1_SERIALNUM>";
					strXML += "<VF1_KSN>" + transactionData.KSN_VR1_String
							+ "</VF1_KSN>";
					strXML += "<VF1_TD>"
							+ transactionData.EncodedTrack2_VR1_String
							+ "</VF1_TD>";
					// First and last name are joined with one space before escaping, so two empty
					// names still produce a single-space cardholder value.
					strXML += "<VF1_CARDHOLDER>"
							+ escapeXml(transactionData.CardholderFirstName_VR1 + " "
							+ transactionData.CardholderLastName_VR1)
							+ "</VF1_CARDHOLDER>";
					strXML += "<VF1_BAT>"
							+ transactionData.BatteryVoltage_VR1
							+ "</VF1_BAT>";
					strXML += "<VF1_FW>" + transactionData.Firmware_VR1
							+ "</VF1_FW>";
					strXML += "<VF1_MASKPAN>"
							+ transactionData.MaskedPAN_VR1
							+ "</VF1_MASKPAN>";
				} else {
					// Keyed-entry fallback, used only when all three card-data strings above are
					// empty; account number, expiry, zip and CVV2 are copied as they stand.
					strXML += "<ACCT_NUM>" + transactionData.ACCT_NUM
							+ "</ACCT_NUM>";
					strXML += "<EXP_MONTH>" + transactionData.EXP_MONTH
							+ "</EXP_MONTH>";
					strXML += "<EXP_YEAR>" + transactionData.EXP_YEAR
							+ "</EXP_YEAR>";
					strXML += "<CUSTOMER_ZIP>" + transactionData.CUSTOMER_ZIP + "</CUSTOMER_ZIP>";
					strXML += "<CVV2>" + transactionData.CVV2 + "</CVV2>";
				}
			}
		}
		// A PIN turns the request into a debit: the PIN block and key serial number are added, and
		// a PAYMENT_TYPE of DEBIT is appended after the CREDIT element written at the top.
		if (transactionData.hasPinNumber) {
			strXML += "<PIN_BLOCK>" + transactionData.PIN_BLOCK
					+ "</PIN_BLOCK>";
			strXML += "<KEY_SERIAL_NUMBER>"
					+ transactionData.KEY_SERIAL_NUMBER + "</KEY_SERIAL_NUMBER>";
			strXML += "<PAYMENT_TYPE>DEBIT</PAYMENT_TYPE>";
			// Normalising null to "" writes back into the caller's TransactionData, so the object
			// no longer holds null after this call.
			if (transactionData.DEBIT_TYPE == null)
				transactionData.DEBIT_TYPE = "";
			if (transactionData.DEBIT_TYPE.length() > 0)
				strXML += "<DEBIT_TYPE>" + transactionData.DEBIT_TYPE
						+ "</DEBIT_TYPE>";
			// CASHBACK_AMNT must parse as a float when a PIN is present: null throws
			// NullPointerException and text such as "abc" throws NumberFormatException. For
			// example, "0.00" parses to 0 and adds nothing, while "5.00" adds the element with the
			// original string "5.00".
			if (Float.parseFloat(transactionData.CASHBACK_AMNT) > 0)
				strXML += "<CASHBACK_AMNT>" + transactionData.CASHBACK_AMNT + "</CASHBACK_AMNT>";
		}
		// These amount, email, force, location and reference fields are written on every path,
		// whichever card-data block was chosen.
		strXML += "<TIP_AMOUNT>" + transactionData.TIP_AMOUNT + "</TIP_AMOUNT>";
		strXML += "<TAX_AMOUNT >" + transactionData.TAX_AMOUNT
				+ "</TAX_AMOUNT >";
		strXML += "<TRANS_AMOUNT>" + transactionData.TRANS_AMOUNT
				+ "</TRANS_AMOUNT>";
		strXML += "<EMAIL>" + transactionData.EMAIL + "</EMAIL>";
		strXML += "<EMAIL_ADDRESS>" + escapeXml(transactionData.EMAIL_ADDRESS)
				+ "</EMAIL_ADDRESS>";
		strXML += "<FORCE_FLAG>" + transactionData.FORCE_FLAG
				+ "</FORCE_FLAG>";
		strXML += "<AUTH_CODE>" + escapeXml(transactionData.AUTH_CODE) + "</AUTH_CODE>";
		strXML += "<GPS_LAT>" + transactionData.GPS_LAT + "</GPS_LAT>";
		strXML += "<GPS_LONG>" + transactionData.GPS_LONG + "</GPS_LONG>";
		strXML += "<SERVER_ID>" + escapeXml(transactionData.SERVER_ID) + "</SERVER_ID>";

		strXML += "<INVOICE>" + escapeXml(transactionData.INVOICE) + "</INVOICE>";

		strXML += "<CHECK_ID>" + escapeXml(transactionData.CHECK_ID) + "</CHECK_ID>";

		strXML += "<TABLE_ID>" + escapeXml(transactionData.TABLE_ID) + "</TABLE_ID>";

		strXML += "<CUSTOMER_STREET>" + escapeXml(transactionData.CUSTOMER_STREET)
				+ "</CUSTOMER_STREET>";

		// Null custom labels and values in SharedData are replaced with "" in place so that the
		// length checks below cannot throw; the replacement persists for later calls.
		if (SharedData.msCOL_2 == null)
			SharedData.msCOL_2 = "";
		if (SharedData.msCOL_2d == null)
			SharedData.msCOL_2d = "";
		if (SharedData.msCOL_3 == null)
			SharedData.msCOL_3 = "";
		if (SharedData.msCOL_3d == null)
			SharedData.msCOL_3d = "";
		if (SharedData.msCOL_4 == null)
			SharedData.msCOL_4 = "";
		if (SharedData.msCOL_4d == null)
			SharedData.msCOL_4d = "";
		if (SharedData.msCOL_5 == null)
			SharedData.msCOL_5 = "";
		if (SharedData.msCOL_5d == null)
			SharedData.msCOL_5d = "";
		if (SharedData.msCOL_6 == null)
			SharedData.msCOL_6 = "";
		if (SharedData.msCOL_6d == null)
			SharedData.msCOL_6d = "";
		if (SharedData.msCOL_7 == null)
			SharedData.msCOL_7 = "";
		if (SharedData.msCOL_7d == null)
			SharedData.msCOL_7d = "";

		// Each COL_n element is written only when both its label and its value are non-empty, as
		// "label: value" escaped together. For example, msCOL_2 "Room" and msCOL_2d "12" give
		// Room: 12 inside COL_2, while a label with an empty value is skipped entirely.
		if (SharedData.msCOL_2.length() > 0 && SharedData.msCOL_2d.length() > 0)
			strXML += "<COL_2>" + escapeXml(SharedData.msCOL_2 + ": "
					+ SharedData.msCOL_2d) + "</COL_2>";
		if (SharedData.msCOL_3.length() > 0 && SharedData.msCOL_3d.length() > 0)
			strXML += "<COL_3>" + escapeXml(SharedData.msCOL_3 + ": "
					+ SharedData.msCOL_3d) + "</COL_3>";
		if (SharedData.msCOL_4.length() > 0 && SharedData.msCOL_4d.length() > 0)
			strXML += "<COL_4>" + escapeXml(SharedData.msCOL_4 + ": "
					+ SharedData.msCOL_4d) + "</COL_4>";
		if (SharedData.msCOL_5.length() > 0 && SharedData.msCOL_5d.length() > 0)
			strXML += "<COL_5>" + escapeXml(SharedData.msCOL_5 + ": "
					+ SharedData.msCOL_5d) + "</COL_5>";
		if (SharedData.msCOL_6.length() > 0 && SharedData.msCOL_6d.length() > 0)
			strXML += "<COL_6>" + escapeXml(SharedData.msCOL_6 + ": "
					+ SharedData.msCOL_6d) + "</COL_6>";
		if (SharedData.msCOL_7.length() > 0 && SharedData.msCOL_7d.length() > 0)
			strXML += "<COL_7>" + escapeXml(SharedData.msCOL_7 + ": "
					+ SharedData.msCOL_7d) + "</COL_7>";

		strXML += "</TRANSACTION>";
		if (transactionData.COL_2.length() > 0) {
		}
		return strXML;
	}

	/**
	 * Voids the earlier transaction identified by ctroutd, using a fixed PAYMENT function with the
	 * CREDIT type and the VOID command.
	 */
	public static String GetVoidTransactionXML(String ctroutd, String email,
			String invoice, String server_ID) {
		String strXML = "<TRANSACTION>";
		strXML += "<CLIENT_ID>" + SharedData.msCurrClientData.CLIENT_ID
				+ "</CLIENT_ID>";
		strXML += "<SERIAL_NUM>" + SharedData.msCurrClientData.SERIAL_NUM
				+ "</SERIAL_NUM>";
		strXML += "<DEVTYPE>" + SharedData.msCurrClientData.DEVTYPE
				+ "</DEVTYPE>";
		strXML += "<DEVICEKEY>" + SharedData.msCurrClientData.DEVICE_KEY
				+ "</DEVICEKEY>";
		strXML += "<FUNCTION_TYPE>PAYMENT</FUNCTION_TYPE>";
		strXML += "<PAYMENT_TYPE>CREDIT</PAYMENT_TYPE>";
		strXML += "<COMMAND>VOID</COMMAND>";
		strXML += "<CTROUTD>" + ctroutd + "</CTROUTD>";
		// The EMAIL flag is derived from the address itself: any non-empty email gives Y and ""
		// gives N. The email argument must therefore be non-null.
		strXML += "<EMAIL>" + (email.length() > 0 ? "Y" : "N") + "</EMAIL>";
		strXML += "<EMAIL_ADDRESS>" + escapeXml(email) + "</EMAIL_ADDRESS>";
		strXML += "<SERVER_ID>" + escapeXml(server_ID) + "</SERVER_ID>";
		strXML += "<INVOICE>" + escapeXml(invoice) + "</INVOICE>";
		strXML += "</TRANSACTION>";

		return strXML;
	}

	/**
	 * Completes the earlier transaction identified by ctroutd, sending amount as TRANS_AMOUNT
	 * exactly as the caller formatted it.
	 */
	public static String GetCompletionTransactionXML(String ctroutd,
			String amount, String email, String server_ID) {
		String strXML = "<TRANSACTION>";
		strXML += "<CLIENT_ID>" + SharedData.msCurrClientData.CLIENT_ID
				+ "</CLIENT_ID>";
		strXML += "<SERIAL_NUM>" + SharedData.msCurrClientData.SERIAL_NUM
				+ "</SERIAL_NUM>";
		strXML += "<DEVTYPE>" + SharedData.msCurrClientData.DEVTYPE
				+ "</DEVTYPE>";
		strXML += "<DEVICEKEY>" + SharedData.msCurrClientData.DEVICE_KEY
				+ "</DEVICEKEY>";
		strXML += "<FUNCTION_TYPE>PAYMENT</FUNCTION_TYPE>";
		strXML += "<PAYMENT_TYPE>CREDIT</PAYMENT_TYPE>";
		strXML += "<COMMAND>COMPLETION</COMMAND>";
		strXML += "<CTROUTD>" + ctroutd + "</CTROUTD>";
		strXML += "<TRANS_AMOUNT>" + amount + "</TRANS_AMOUNT>";
		strXML += "<EMAIL>" + (email.length() > 0 ? "Y" : "N") + "</EMAIL>";
		strXML += "<EMAIL_ADDRESS>" + escapeXml(email) + "</EMAIL_ADDRESS>";
		strXML += "<SERVER_ID>" + escapeXml(server_ID) + "</SERVER_ID>";
		strXML += "</TRANSACTION>";

		return strXML;
	}

	/**
	 * Adds a tip to the transaction identified by ctroutd. Unlike most sibling builders, it writes
	 * a fixed DEVTYPE of ANDROID rather than the shared client's DEVTYPE.
	 */
	public static String GetAddTipTransactionXML(String ctroutd, String amount,
			String email, String server_ID) {
		String strXML = "<TRANSACTION>";
		strXML += "<CLIENT_ID>" + SharedData.msCurrClientData.CLIENT_ID
				+ "</CLIENT_ID>";
		strXML += "<SERIAL_NUM>" + SharedData.msCurrClientData.SERIAL_NUM
				+ "</SERIAL_NUM>";
		strXML += "<DEVTYPE>ANDROID</DEVTYPE>";
		strXML += "<DEVICEKEY>" + SharedData.msCurrClientData.DEVICE_KEY
				+ "</DEVICEKEY>";
		strXML += "<FUNCTION_TYPE>PAYMENT</FUNCTION_TYPE>";
		strXML += "<PAYMENT_TYPE>CREDIT</PAYMENT_TYPE>";
		strXML += "<COMMAND>ADD_TIP</COMMAND>";
		strXML += "<CTROUTD>" + ctroutd + "</CTROUTD>";
		strXML += "<TIP_AMOUNT>" + amount + "</TIP_AMOUNT>";
		strXML += "<EMAIL>" + (email.length() > 0 ? "Y" : "N") + "</EMAIL>";
		strXML += "<EMAIL_ADDRESS>" + escapeXml(email) + "</EMAIL_ADDRESS>";
		strXML += "<SERVER_ID>" + escapeXml(server_ID) + "</SERVER_ID>";
		strXML += "</TRANSACTION>";

		return strXML;
	}

	/**
	 * Report request that carries only the identity fields and the LAST_TRAN command, with no
	 * parameters.
	 */
	public static String GetLastTransactionXML() {
		String strXML = "<TRANSACTION>";
		strXML += "<CLIENT_ID>" + SharedData.msCurrClientData.CLIENT_ID
				+ "</CLIENT_ID>";
		strXML += "<SERIAL_NUM>" + SharedData.msCurrClientData.SERIAL_NUM
				+ "</SERIAL_NUM>";
		strXML += "<DEVTYPE>" + SharedData.msCurrClientData.DEVTYPE
				+ "</DEVTYPE>";
		strXML += "<DEVICEKEY>" + SharedData.msCurrClientData.DEVICE_KEY
				+ "</DEVICEKEY>";
		strXML += "<FUNCTION_TYPE>REPORT</FUNCTION_TYPE>";
		strXML += "<COMMAND>LAST_TRAN</COMMAND>";
		strXML += "</TRANSACTION>";

		return strXML;
	}

	/**
	 * Asks for the day summary, capped at 2000 records in xml format. The empty elements inside
	 * RESPONSEFIELDS name the columns wanted back, and SEARCHFIELDS is left empty, so no filter is
	 * applied here.
	 */
	public static String GetDaySummaryRequestXML() {
		String strXML = "<TRANSACTION>";
		strXML += "<CLIENT_ID>" + SharedData.msCurrClientData.CLIENT_ID
				+ "</CLIENT_ID>";
		strXML += "<SERIAL_NUM>" + SharedData.msCurrClientData.SERIAL_NUM
				+ "</SERIAL_NUM>";
		strXML += "<DEVTYPE>" + SharedData.msCurrClientData.DEVTYPE
				+ "</DEVTYPE>";
		strXML += "<DEVICEKEY>" + SharedData.msCurrClientData.DEVICE_KEY
				+ "</DEVICEKEY>";
		strXML += "<FUNCTION_TYPE>REPORT</FUNCTION_TYPE>";
		strXML += "<COMMAND>DAYSUMMARY</COMMAND>";
		strXML += "<MAX_NUM_RECORDS_RETURNED>2000</MAX_NUM_RECORDS_RETURNED>";
		strXML += "<FORMAT>xml</FORMAT>";
		strXML += "<DELIMITER>|</DELIMITER>";
		strXML += "<RETURN_FLD_HDRS>0</RETURN_FLD_HDRS>";
		strXML += "<RESPONSEFIELDS>";
		strXML += "<COMMAND/>";
		strXML += "<TRANS_AMOUNT/>";
		strXML += "<TIP_AMOUNT/>";
		strXML += "<CTROUTD/>";
		strXML += "<TROUTD/>";
		strXML += "<PAYMENT_TYPE/>";
		strXML += "<PAYMENT_MEDIA/>";
		strXML += "<CASHBACK_AMNT/>";
		strXML += "</RESPONSEFIELDS>";
		strXML += "<SEARCHFIELDS></SEARCHFIELDS>";
		strXML += "</TRANSACTION>";

		return strXML;
	}

	/**
	 * Each search filter is added only when its argument is non-empty, so passing "" for
	 * everything sends an empty SEARCHFIELDS. All six arguments must be non-null because each one
	 * is length-checked.
	 */
	public static String GetTransactionSearchQueryXML(String CTROUTD,
			String startTransAmount, String endTransAmount, String startDate,
			String endDate, String invoice) {
		String strXML = "<TRANSACTION>";
		strXML += "<CLIENT_ID>" + SharedData.msCurrClientData.CLIENT_ID
				+ "</CLIENT_ID>";
		strXML += "<SERIAL_NUM>" + SharedData.msCurrClientData.SERIAL_NUM
				+ "</SERIAL_NUM>";
		strXML += "<DEVTYPE>" + SharedData.msCurrClientData.DEVTYPE
				+ "</DEVTYPE>";
		strXML += "<DEVICEKEY>" + SharedData.msCurrClientData.DEVICE_KEY
				+ "</DEVICEKEY>";
		strXML += "<FUNCTION_TYPE>REPORT</FUNCTION_TYPE>";
		strXML += "<COMMAND>TRANSEARCH</COMMAND>";
		strXML += "<MAX_NUM_RECORDS_RETURNED>2000</MAX_NUM_RECORDS_RETURNED>";
		strXML += "<FORMAT>xml</FORMAT>";
		strXML += "<DELIMITER>|</DELIMITER>";
		strXML += "<RETURN_FLD_HDRS>0</RETURN_FLD_HDRS>";
		strXML += "<RESPONSEFIELDS>";
		strXML += "<CTROUTD/>";
		strXML += "<PROCESSOR_ID/>";
		strXML += "<INVOICE/>";
		strXML += "<COMMAND/>";
		strXML += "<ACCT_NUM/>";
		strXML += "<TRANS_AMOUNT/>";
		strXML += "<TRANS_DATE/>";
		strXML += "<TRANS_TIME/>";
		strXML += "<STATUS_CODE/>";
		strXML += "<PAYMENT_TYPE/>";
		strXML += "<PAYMENT_MEDIA/>";
		strXML += "<RESULT_CODE/>";
		strXML += "<AUTH_CODE/>";
		strXML += "<R_AUTH_CODE/>";
		strXML += "<CVV2_CODE/>";
		strXML += "</RESPONSEFIELDS>";
		strXML += "<SEARCHFIELDS>";
		if (CTROUTD.length() > 0)
			strXML += "<CTROUTD>" + CTROUTD + "</CTROUTD>";
		if (startTransAmount.length() > 0)
			strXML += "<START_TRANS_AMOUNT>" + startTransAmount
					+ "</START_TRANS_AMOUNT>";
		if (endTransAmount.length() > 0)
			strXML += "<END_TRANS_AMOUNT>" + endTransAmount
					+ "</END_TRANS_AMOUNT>";
		// Dates get fixed times of 00:00:00 and 23:59:59, so passing the same date as both start
		// and end searches that whole day.
		if (startDate.length() > 0) {
			strXML += "<START_TRANS_DATE>" + startDate + "</START_TRANS_DATE>";
			strXML += "<START_TRANS_TIME>00:00:00</START_TRANS_TIME>";
		}
		if (endDate.length() > 0) {
			strXML += "<END_TRANS_DATE>" + endDate + "</END_TRANS_DATE>";
			strXML += "<END_TRANS_TIME>23:59:59</END_TRANS_TIME>";
		}
		if (invoice.length() > 0) {
			strXML += "<INVOICE>" + escapeXml(invoice) + "</INVOICE>";
		}
		strXML += "</SEARCHFIELDS>";
		strXML += "</TRANSACTION>";

		return strXML;
	}

	/**
	 * Builds the setup request from the ClientData argument rather than the shared client, and
	 * always reports DEVTYPE as ANDROID.
	 */
	public static String GetRegistrationQueryXML(ClientData clientData,
			String userId, String password) {
		String strXML = "<TRANSACTION>";
		strXML += "<CLIENT_ID>" + clientData.CLIENT_ID + "</CLIENT_ID>";
		// Two specific serial numbers are replaced before sending, and the replacement is stored
		// back into the caller's clientData, so later uses of that object see the new value.
		if (clientData.SERIAL_NUM.equals("c12e8392497d40bf"))
			clientData.SERIAL_NUM = "c12e8392497d40be";
		if (clientData.SERIAL_NUM.equals("6b124cfa8622a318"))
			clientData.SERIAL_NUM = "6b124cfa8622a318a";
		strXML += "<SERIAL_NUM>" + clientData.SERIAL_NUM + "</SERIAL_NUM>";
		strXML += "<DEVTYPE>ANDROID</DEVTYPE>";
		strXML += "<DEVICEKEY>" + clientData.DEVICE_KEY + "</DEVICEKEY>";
		// Both branches send the same command; the only difference is that the credentials are
		// included when either one is non-empty. For example, userId "" with password "x" still
		// sends an empty USER_ID next to the password.
		if (userId.length() > 0 || password.length() > 0) {
			strXML += "<USER_ID>" + escapeXml(userId) + "</USER_ID>";
			strXML += "<USER_PW>" + escapeXml(password) + "</USER_PW>";
			strXML += "<COMMAND>SETUP_REQUEST_V4</COMMAND>";
		} else {
			strXML += "<COMMAND>SETUP_REQUEST_V4</COMMAND>";
		}
		strXML += "<FUNCTION_TYPE>ADMIN</FUNCTION_TYPE>";
		strXML += "</TRANSACTION>";

		return strXML;
	}

	/**
	 * Attaches a signature to the transaction identified by ctroutd, declared as image/png. The
	 * signature text goes into SIGNATUREDATA without escaping, so it must contain no XML markup
	 * characters.
	 */
	public static String GetSignatureQueryXML(String ctroutd, String signature) {
		String strXML = "<TRANSACTION>";
		strXML += "<CLIENT_ID>" + SharedData.msCurrClientData.CLIENT_ID
				+ "</CLIENT_ID>";
		strXML += "<SERIAL_NUM>" + SharedData.msCurrClientData.SERIAL_NUM
				+ "</SERIAL_NUM>";
		strXML += "<DEVTYPE>" + SharedData.msCurrClientData.DEVTYPE
				+ "</DEVTYPE>";
		strXML += "<DEVICEKEY>" + SharedData.msCurrClientData.DEVICE_KEY
				+ "</DEVICEKEY>";
		strXML += "<FUNCTION_TYPE>PAYMENT</FUNCTION_TYPE>";
		strXML += "<PAYMENT_TYPE>CREDIT</PAYMENT_TYPE>";
		strXML += "<COMMAND>SIGNATURE</COMMAND>";
		strXML += "<CTROUTD>" + ctroutd + "</CTROUTD>";
		strXML += "<MIMETYPE>image/png</MIMETYPE>";
		strXML += "<SIGNATUREDATA>" + signature + "</SIGNATUREDATA>";
		strXML += "</TRANSACTION>";

		return strXML;
	}

	/**
	 * Refunds against ctroutd using the CREDIT command; force_refund is copied into FORCE_FLAG
	 * unchanged, and the email flag follows the same Y/N rule as in the void builder.
	 */
	public static String GetRefundQueryXML(String ctroutd,
			String trans_amount, String email, String force_refund, String server_ID) {
		String strXML = "<TRANSACTION>";
		strXML += "<CLIENT_ID>" + SharedData.msCurrClientData.CLIENT_ID
				+ "</CLIENT_ID>";
		strXML += "<SERIAL_NUM>" + SharedData.msCurrClientData.SERIAL_NUM
				+ "</SERIAL_NUM>";
		strXML += "<DEVTYPE>" + SharedData.msCurrClientData.DEVTYPE
				+ "</DEVTYPE>";
		strXML += "<DEVICEKEY>" + SharedData.msCurrClientData.DEVICE_KEY
				+ "</DEVICEKEY>";
		strXML += "<FUNCTION_TYPE>PAYMENT</FUNCTION_TYPE>";
		strXML += "<PAYMENT_TYPE>CREDIT</PAYMENT_TYPE>";
		strXML += "<COMMAND>CREDIT</COMMAND>";
		strXML += "<CTROUTD>" + ctroutd + "</CTROUTD>";
		strXML += "<TRANS_AMOUNT>" + trans_amount + "</TRANS_AMOUNT>";
		strXML += "<FORCE_FLAG>" + force_refund + "</FORCE_FLAG>";
		strXML += "<EMAIL>" + (email.length() > 0 ? "Y" : "N") + "</EMAIL>";
		strXML += "<EMAIL_ADDRESS>" + escapeXml(email) + "</EMAIL_ADDRESS>";
		strXML += "<SERVER_ID>" + escapeXml(server_ID) + "</SERVER_ID>";
		strXML += "</TRANSACTION>";

		return strXML;
	}
}
