/*
 * Builds a DaySummaryResponseData from parser callbacks. StartElement on RESPONSE creates the
 * result with an empty record vector, each RECORD start opens a fresh DaySummaryRecordData, and
 * EndElement on RECORD appends it to that vector. Characters stores text into the field named by
 * the element last opened, with the open record (if any) deciding where shared names go.
 * EndDocument sets the success flag, and GetDaySummaryResponseData returns null if no RESPONSE
 * element was seen.
 */
package xml;

import java.util.Vector;

import org.xml.sax.Attributes;

import solralio.payware.data.DaySummaryRecordData;
import solralio.payware.data.DaySummaryResponseData;

public class XMLDaySummaryResponseDataParser extends XMLResponseParserAbstract {
	private final String TAG = "XMLLastTransactionDataParser";
	private DaySummaryResponseData mDaySummaryResponseData;
	/**
	 * Record being filled between a RECORD start and end tag; null outside a record, which is how
	 * Characters tells record fields from header fields.
	 */
	private DaySummaryRecordData mCurrDaySummaryRecordData;
	/**
	 * Name of the element whose text is expected; cleared on every end tag so text after a closing
	 * tag, such as whitespace between elements, matches no field.
	 */
	private String mCurrElement = "";
	
	public XMLDaySummaryResponseDataParser() {}
		
	@Override
	public void StartDocument() {
	}
	
	@Override
	public void EndDocument() {
		mSuccessResponse = true;
	}
	
	@Override
	public void StartElement(String name, Attributes atts) {		
		if (name.equals("RESPONSE")) {
			mDaySummaryResponseData = new DaySummaryResponseData ();
			// Initial capacity 1 growing by 1 on each add, so three records leave a capacity of 3.
			mDaySummaryResponseData.mDaySummaryRecordDataVector = new Vector<DaySummaryRecordData>(1,1);
		} else if (name.equals("RECORD")) {
			mCurrDaySummaryRecordData = new DaySummaryRecordData ();
		}
		
		mCurrElement = name;
	}
	
	@Override
	public void EndElement(String name) {
		mCurrElement = "";
		
		// Append only when both a record and the response exist, so a stray RECORD end tag adds
		// nothing.
		if (name.equals("RECORD") && 
		    mCurrDaySummaryRecordData != null && 
		    mDaySummaryResponseData != null) {
			mDaySummaryResponseData.mDaySummaryRecordDataVector.add(mCurrDaySummaryRecordData);
			// Clearing the record sends a later COMMAND back to the response header instead of the
			// last record.
			mCurrDaySummaryRecordData = null;
		}
	}
	
	@Override
	public void Characters(String value) {
		if (mCurrElement.equals("RETURN_FLD_HDRS")) {
			mDaySummaryResponseData.RETURN_FLD_HDRS = value;
		} else if (mCurrElement.equals("CLIENT_ID")) {
			mDaySummaryResponseData.CLIENT_ID = value;
		} else if (mCurrElement.equals("FORMAT")) {
			mDaySummaryResponseData.FORMAT = value;
		} else if (mCurrElement.equals("MERCHANTKEY")) {
			mDaySummaryResponseData.MERCHANTKEY = value;
		} else if (mCurrElement.equals("COMMAND")) {
			// COMMAND appears both in the header and inside records; the open record takes it,
			// otherwise the header does.
			if (mCurrDaySummaryRecordData != null) {
				mCurrDaySummaryRecordData.COMMAND = value;
			} else {
				mDaySummaryResponseData.COMMAND = value;
			}
		} else if (mCurrElement.equals("FUNCTION_TYPE")) {
			mDaySummaryResponseData.FUNCTION_TYPE = value;
		} else if (mCurrElement.equals("DELIMITER")) {
			mDaySummaryResponseData.DELIMITER = value;
		} else if (mCurrDaySummaryRecordData != null) {
			if (mCurrElement.equals("ITEMCOUNT")) {
				mCurrDaySummaryRecordData.ITEMCOUNT = value;
			} else if (mCurrElement.equals("SALE_AMOUNT")) {
				mCurrDaySummaryRecordData.SALE_AMOUNT = value;
			} else if (mCurrElement.equals("TIP_AMOUNT")) {
				mCurrDaySummaryRecordData.TIP_AMOUNT = value;
			} else if (mCurrElement.equals("CASHBACK_AMNT")) {
				mCurrDaySummaryRecordData.CASHBACK_AMNT = value;
			} else if (mCurrElement.equals("CHARGE_TOTAL")) {
				mCurrDaySummaryRecordData.CHARGE_TOTAL = value;
			}
		}
	}
	
	// Return the DaySummaryResponseData object with populated data
	public DaySummaryResponseData GetDaySummaryResponseData() {
		return mDaySummaryResponseData;
	}
}
