/*
 * Holds the header fields of a day summary response as strings starting empty. The constructor
 * does not create the record vector, so it stays null until assigned.
 */
package solralio.payware.data;

import java.util.Vector;

public class DaySummaryResponseData {
		 	
	public String RETURN_FLD_HDRS;
	public String CLIENT_ID;
	public String FORMAT;
	public String MERCHANTKEY;
	public String COMMAND;
	public String FUNCTION_TYPE;
	public String DELIMITER;
	public Vector<DaySummaryRecordData> mDaySummaryRecordDataVector;
	
	public DaySummaryResponseData() {
		super();
		RETURN_FLD_HDRS = "";
		CLIENT_ID = "";
		FORMAT = "";
		MERCHANTKEY = "";
		COMMAND = "";
		FUNCTION_TYPE = "";
		DELIMITER = "";
	}
}
