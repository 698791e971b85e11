/*
 * Fills one flat LastTransactionResponseData from parser callbacks. StartElement on RESPONSE
 * creates it and copies the RSA and RSV attributes, then each Characters call stores text into the
 * field matching the element last opened. EndDocument sets the success flag, and
 * GetLastTransactionResponseData returns null if no RESPONSE element arrived.
 */
package xml;

import org.xml.sax.Attributes;

import solralio.payware.data.LastTransactionResponseData;

public class XMLLastTransactionDataParser extends XMLResponseParserAbstract {
	private final String TAG = "XMLLastTransactionDataParser";
	private LastTransactionResponseData mLastTransactionResponseData;
	/**
	 * Element whose text is expected; reset on every end tag so text between elements is ignored.
	 */
	private String mCurrElement = "";
	
	public XMLLastTransactionDataParser() {}
		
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
			mLastTransactionResponseData = new LastTransactionResponseData ();
			// Attributes.getValue returns null for an absent attribute, so a RESPONSE without RSA
			// leaves RSA null.
			mLastTransactionResponseData.RSA = atts.getValue("RSA");
			mLastTransactionResponseData.RSV = atts.getValue("RSV");
		}
		
		mCurrElement = name;
	}
	
	@Override
	public void EndElement(String name) {
		// Clearing here keeps text that follows a closing tag from being written into the field of
		// the element just closed.
		mCurrElement = "";
	}
	
	@Override
	public void Characters(String value) {		
		// Repeated calls for one element each pass the longer accumulated text, so the last
		// assignment holds the complete value.
		if (mCurrElement.equals("CLIENT_ID")) {
			mLastTransactionResponseData.CLIENT_ID = value;
		} else if (mCurrElement.equals("TROUTD")) {
			mLastTransactionResponseData.TROUTD = value;
		} else if (mCurrElement.equals("CTROUTD")) {
			mLastTransactionResponseData.CTROUTD = value;
		} else if (mCurrElement.equals("INTRN_SEQ_NUM")) {
			mLastTransactionResponseData.INTRN_SEQ_NUM = value;
		} else if (mCurrElement.equals("COMMAND")) {
			mLastTransactionResponseData.COMMAND = value;
		} else if (mCurrElement.equals("ACCT_NUM")) {
			mLastTransactionResponseData.ACCT_NUM = value;
		} else if (mCurrElement.equals("TRANS_AMOUNT")) {
			mLastTransactionResponseData.TRANS_AMOUNT = value;
		} else if (mCurrElement.equals("TRANS_DATE")) {
			mLastTransactionResponseData.TRANS_DATE = value;
		} else if (mCurrElement.equals("TRANS_TIME")) {
			mLastTransactionResponseData.TRANS_TIME = value;
		} else if (mCurrElement.equals("STATUS_CODE")) {
			mLastTransactionResponseData.STATUS_CODE = value;
		} else if (mCurrElement.equals("PAYMENT_MEDIA")) {
			mLastTransactionResponseData.PAYMENT_MEDIA = value;
		} else if (mCurrElement.equals("PAYMENT_TYPE")) {
			mLastTransactionResponseData.PAYMENT_TYPE = value;
		} else if (mCurrElement.equals("AUTH_CODE")
				|| mCurrElement.equals("R_AUTH_CODE")) {
			// Blank text is skipped, so AUTH_CODE "A1" followed by an R_AUTH_CODE of only spaces
			// keeps "A1" rather than overwriting it.
			if (value.trim().length() > 0) {
				mLastTransactionResponseData.AUTH_CODE = value;
			}
		} else if (mCurrElement.equals("REFERENCE")) {
			mLastTransactionResponseData.REFERENCE = value;
		} else if (mCurrElement.equals("SERVER_ID")) {
			mLastTransactionResponseData.SERVER_ID = value;
		} else if (mCurrElement.equals("VSP_TRXID")) {
			mLastTransactionResponseData.VSP_TRXID = value;
		} else if (mCurrElement.equals("VSP_CODE")) {
			mLastTransactionResponseData.VSP_CODE = value;
		} else if (mCurrElement.equals("VSP_RESULTDESC")) {
			mLastTransactionResponseData.VSP_RESULTDESC = value;
		}
	}
	
	// Return the LastTransactionResponseData object with populated data
	public LastTransactionResponseData GetLastTransactionResponseData() {
		return mLastTransactionResponseData;
	}
}
