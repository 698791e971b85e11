/*
 * Holds the fields of one transaction request, almost all as strings. TransactionLogData.CopyData
 * reads ACCT_NUM, EMAIL_ADDRESS and the GPS strings from it. TransactionLogData.GetTransactionData
 * builds a new instance that fills only those fields plus SIGNATURE, leaving the rest at the
 * defaults below.
 */
package solralio.payware.data;

public class TransactionData 
{
	public String COMMAND;
	public String ACCT_NUM;
	public String EXP_MONTH;
	public String EXP_YEAR;
	public String TRANS_AMOUNT;
	public String EMAIL;
	/**
	 * CopyData takes the log's email from EMAIL_ADDRESS, not from EMAIL.
	 */
	public String EMAIL_ADDRESS;
	public String CVV2;
	public String AUTH_CODE;
	public String GPS_LAT;
	public String GPS_LONG;
	public String SERVER_ID;
	public String INVOICE;
	public String CHECK_ID;
	public String TABLE_ID;
	public String CUSTOMER_STREET;
	public String CUSTOMER_ZIP;
	public String COL_2;
	public String COL_3;
	public String COL_4;
	public String COL_5;
	public String COL_6;
	public String COL_7;
	public String ENCRYPTED_DATA;
	public String TRACK_DATA;
	public String DEBIT_TYPE;
	public String CASHBACK_AMNT;
	public String PAYMENT_TYPE;
	public String PIN_BLOCK;
	public String KEY_SERIAL_NUMBER;
	public String TIP_AMOUNT;
	public String TAX_AMOUNT;
	public int SIGNATURE;
	public boolean isDeviceSale;
	public boolean hasPinNumber;
	
	public String PTID_VR1_String;
	public String KSN_VR1_String;
	public String EncodedTrack2_VR1_String;
	public String CardholderFirstName_VR1;
	public String CardholderLastName_VR1;
	public String BatteryVoltage_VR1;
	public String Firmware_VR1;
	public String MaskedPAN_VR1;
	
	public String FORCE_FLAG;

	/**
	 * Every string starts empty rather than null, so any field can be read as a string without a
	 * null check. Parsing an empty GPS_LAT or GPS_LONG throws NumberFormatException, which
	 * CopyData catches.
	 */
	public TransactionData()
	{
		COMMAND = "";
		ACCT_NUM = "";
		EXP_MONTH = "";
		EXP_YEAR = "";
		TRANS_AMOUNT = "";
		EMAIL = "";
		EMAIL_ADDRESS = "";
		CVV2 = "";
		AUTH_CODE = "";
		GPS_LAT = "";
		GPS_LONG = "";
		SERVER_ID = "";
		INVOICE = "";
		CHECK_ID = "";
		TABLE_ID = "";
		CUSTOMER_STREET = "";
		CUSTOMER_ZIP = "";
		COL_2 = "";
		COL_3 = "";
		COL_4 = "";
		COL_5 = "";
		COL_6 = "";
		COL_7 = "";
		ENCRYPTED_DATA = "";
		TRACK_DATA = "";
		DEBIT_TYPE = "";
		CASHBACK_AMNT = "";
		PAYMENT_TYPE = "";
		PIN_BLOCK = "";
		KEY_SERIAL_NUMBER = "";
		TIP_AMOUNT = "";
		TAX_AMOUNT = "";
		isDeviceSale = false;
		hasPinNumber = false;

		PTID_VR1_String = "";
		KSN_VR1_String = "";
		EncodedTrack2_VR1_String = "";
		CardholderFirstName_VR1 = "";
		CardholderLastName_VR1 = "";
		BatteryVoltage_VR1 = "";
		Firmware_VR1 = "";
		MaskedPAN_VR1 = "";
		SIGNATURE = 0;

		FORCE_FLAG = "";
	}
}
