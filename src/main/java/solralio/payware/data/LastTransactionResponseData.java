/*
 * Holds the fields of a last-transaction response as strings, each starting as an empty string.
 * Callers can therefore read or compare any field without a null check, even when no value was
 * ever set.
 */
package solralio.payware.data;

public class LastTransactionResponseData {
	public String RSA;
	public String RSV;
	public String CLIENT_ID;
	public String TROUTD;
	public String CTROUTD;
	public String INTRN_SEQ_NUM;
	public String COMMAND;
	public String ACCT_NUM;
	public String TRANS_AMOUNT;
	public String TRANS_DATE;
	public String TRANS_TIME;
	public String STATUS_CODE;
	public String PAYMENT_MEDIA;
	public String PAYMENT_TYPE;
	public String AUTH_CODE;
	public String REFERENCE;
	public String SERVER_ID;
	public String VSP_TRXID;
	public String VSP_CODE;
	public String VSP_RESULTDESC;
	
	public LastTransactionResponseData() {
		RSA = "";
		RSV = "";
		CLIENT_ID = "";
		TROUTD = "";
		CTROUTD = "";
		INTRN_SEQ_NUM = "";
		COMMAND = "";
		ACCT_NUM = "";
		TRANS_AMOUNT = "";
		TRANS_DATE = "";
		TRANS_TIME = "";
		STATUS_CODE = "";
		PAYMENT_MEDIA = "";
		PAYMENT_TYPE = "";
		AUTH_CODE = "";
		REFERENCE = "";
		SERVER_ID = "";
		VSP_TRXID = "";
		VSP_CODE = "";
		VSP_RESULTDESC = "";
	}
}
