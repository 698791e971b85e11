/*
 * Holds the fields of one transaction response as strings, plus an isDuplicate flag and an int
 * SIGNATURE. TransactionLogData.CopyData parses CTROUTD and RESULT_CODE from it as integers and
 * copies a subset of the other strings. TransactionLogData.GetTransactionResponseData rebuilds an
 * instance from a log record, leaving the other fields empty.
 */
package solralio.payware.data;

public class TransactionResponseData 
{
	public String RSA;
	public String RSV;
	public String AUTH_CODE;
	public String BATCH_NUM;
	public String CLIENT_ID;
	public String COMMAND;
	/**
	 * Kept as a string; TransactionLogData parses it with Integer.parseInt and keeps its previous
	 * value when that fails.
	 */
	public String CTROUTD;
	public String INTRN_SEQ_NUM;
	public String PAYMENT_MEDIA;
	public String PAYMENT_TYPE;
	public String PY_RESP_CODE;
	public String REFERENCE;
	public String RESPONSE_CODE;
	public String RESPONSE_TEXT;
	public String RESULT;
	public String RESULT_CODE;
	public String TERMINATION_STATUS;
	public String TRANS_AMOUNT;
	public String TRANS_DATE;
	public String TRANS_SEQ_NUM;
	public String TRANS_TIME;
	public String TROUTD;
	public String INVOICE;
	public String RESYNC_KEY;
	public boolean isDuplicate;
	public String VSP_TRXID;
	public String VSP_CODE;
	public String VSP_RESULTDESC;
	
	public String CVV2_CODE;
	public String AVS_CODE;
	public int SIGNATURE;
	
	/**
	 * All strings start empty; isDuplicate is not assigned here and so keeps Java's default of
	 * false.
	 */
	public TransactionResponseData()
	{
		RSA = "";
		RSV = "";
		AUTH_CODE = "";
		BATCH_NUM = "";
		CLIENT_ID = "";
		COMMAND = "";
		CTROUTD = "";
		INTRN_SEQ_NUM = "";
		PAYMENT_MEDIA = "";
		PAYMENT_TYPE = "";
		PY_RESP_CODE = "";
		REFERENCE = "";
		RESPONSE_CODE = "";
		RESPONSE_TEXT = "";
		RESULT = "";
		RESULT_CODE = "";
		TERMINATION_STATUS = "";
		TRANS_AMOUNT = "";
		TRANS_DATE = "";
		TRANS_SEQ_NUM = "";
		TRANS_TIME = "";
		TROUTD = "";
		INVOICE = "";
		RESYNC_KEY = "";
		VSP_TRXID = "";
		VSP_CODE = "";
		VSP_RESULTDESC = "";
		
		CVV2_CODE = ""; 
		AVS_CODE = "";
		SIGNATURE = 0;
	}
	

}
