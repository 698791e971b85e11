/*
 * Holds the header fields of a search response as strings and its records in a Vector of
 * TransactionSearchRecordData.
 */
package solralio.payware.data;

import java.util.Vector;

public class TransactionSearchResponseData 
{
	public String RETURN_FLD_HDRS;
	public String CLIENT_ID;
	public String FORMAT;
	public String MERCHANTKEY;
	public String COMMAND;
	public String MAX_NUM_RECORDS_RETURNED;
	public String FUNCTION_TYPE;
	public String DELIMITER;
	public String NUM_RECORDS_FOUND;
	/**
	 * Not created by the constructor, so it stays null until a caller assigns a Vector.
	 */
	public Vector<TransactionSearchRecordData> mTransactionSearchRecordDataVector;
	
	public TransactionSearchResponseData()
	{
		RETURN_FLD_HDRS = "";
		CLIENT_ID = "";
		FORMAT = "";
		MERCHANTKEY = "";
		COMMAND = "";
		MAX_NUM_RECORDS_RETURNED = "";
		FUNCTION_TYPE = "";
		DELIMITER = "";
		NUM_RECORDS_FOUND = "";
	}
}
