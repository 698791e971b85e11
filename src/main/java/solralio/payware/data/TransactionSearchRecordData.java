/*
 * Holds one entry of the record list kept in TransactionSearchResponseData. Every field is a
 * string that the constructor sets to empty, so none starts null.
 */
package solralio.payware.data;

public class TransactionSearchRecordData 
{
	public String CTROUTD;
	public String PROCESSOR_ID;
	public String INVOICE;
	public String COMMAND;
	public String ACCT_NUM;
	public String TRANS_AMOUNT;
	public String TRANS_DATE;
	public String TRANS_TIME;
	public String STATUS_CODE;
	public String PAYMENT_TYPE;
	public String PAYMENT_MEDIA;
	public String RESULT_CODE;
	public String AUTH_CODE;
	
	public TransactionSearchRecordData()
	{
		CTROUTD = "";
		PROCESSOR_ID = "";
		INVOICE = "";
		COMMAND = "";
		ACCT_NUM = "";
		TRANS_AMOUNT = "";
		TRANS_DATE = "";
		TRANS_TIME = "";
		STATUS_CODE = "";
		PAYMENT_TYPE = "";
		PAYMENT_MEDIA = "";
		RESULT_CODE = "";
		AUTH_CODE = "";
	}
}
