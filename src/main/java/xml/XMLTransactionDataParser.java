/*
 * Fills one flat TransactionResponseData from parser callbacks, matching element names by suffix
 * so a prefixed form such as DUP_AUTH_CODE lands in the same field as AUTH_CODE. StartElement on
 * RESPONSE creates the object and copies its RSA and RSV attributes, and any text inside an
 * element whose name starts with DUP_ marks the result as a duplicate. EndDocument sets the
 * success flag, and GetTransactionResponseData returns null if RESPONSE never opened.
 */
package xml;

import org.xml.sax.Attributes;

import solralio.payware.data.TransactionResponseData;

public class XMLTransactionDataParser extends XMLResponseParserAbstract {
	private final String TAG = "XMLTransactionDataParser";
	private TransactionResponseData mTransactionResponseData;
	/**
	 * Element whose text is expected; emptied on every end tag, and an empty name matches no
	 * suffix check.
	 */
	private String mCurrElement = "";
	
	public XMLTransactionDataParser() {}
		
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
			mTransactionResponseData = new TransactionResponseData ();
			mTransactionResponseData.RSA = atts.getValue("RSA");
			mTransactionResponseData.RSV = atts.getValue("RSV");
		}
		
		mCurrElement = name;
	}
	
	@Override
	public void EndElement(String name) {
		mCurrElement = "";
	}
	
	@Override
	public void Characters(String value) {		
		// Set on the first text inside any DUP_ element and never cleared, so one such element
		// marks the whole response.
		if (mCurrElement.startsWith("DUP_")) {
			mTransactionResponseData.isDuplicate = true;
		}
		
		// Suffix matching makes branch order matter: the first suffix that fits wins, so
		// R_AUTH_CODE and DUP_AUTH_CODE both fill AUTH_CODE.
		if (mCurrElement.endsWith("AUTH_CODE")) {
			mTransactionResponseData.AUTH_CODE = value;
		} else if (mCurrElement.endsWith("BATCH_NUM")) {
			mTransactionResponseData.BATCH_NUM = value;
		} else if (mCurrElement.endsWith("CLIENT_ID")) {
			mTransactionResponseData.CLIENT_ID = value;
		} else if (mCurrElement.endsWith("COMMAND")) {
			mTransactionResponseData.COMMAND = value;
		} else if (mCurrElement.endsWith("CTROUTD")) {
			mTransactionResponseData.CTROUTD = value;
		} else if (mCurrElement.endsWith("INTRN_SEQ_NUM")) {
			mTransactionResponseData.INTRN_SEQ_NUM = value;
		} else if (mCurrElement.endsWith("PAYMENT_MEDIA")) {
			mTransactionResponseData.PAYMENT_MEDIA = value;
		} else if (mCurrElement.endsWith("PAYMENT_TYPE")) {
			mTransactionResponseData.PAYMENT_TYPE = value;
		} else if (mCurrElement.endsWith("PY_RESP_CODE")) {
			mTransactionResponseData.PY_RESP_CODE = value;
		} else if (mCurrElement.endsWith("REFERENCE")) {
			mTransactionResponseData.REFERENCE = value;
		} else if (mCurrElement.endsWith("RESPONSE_CODE")) {
			mTransactionResponseData.RESPONSE_CODE = value;
		} else if (mCurrElement.endsWith("RESPONSE_TEXT")) {
			mTransactionResponseData.RESPONSE_TEXT = value;
		} else if (mCurrElement.endsWith("RESULT")) {
			mTransactionResponseData.RESULT = value;
		} else if (mCurrElement.endsWith("RESULT_CODE")) {
			mTransactionResponseData.RESULT_CODE = value;
		} else if (mCurrElement.endsWith("TERMINATION_STATUS")) {
			mTransactionResponseData.TERMINATION_STATUS = value;
		} else if (mCurrElement.endsWith("TRANS_AMOUNT")) {
			mTransactionResponseData.TRANS_AMOUNT = value;
		} else if (mCurrElement.endsWith("TRANS_DATE")) {
			mTransactionResponseData.TRANS_DATE = value;
		} else if (mCurrElement.endsWith("TRANS_SEQ_NUM")) {
			mTransactionResponseData.TRANS_SEQ_NUM = value;
		} else if (mCurrElement.endsWith("TRANS_TIME")) {
			mTransactionResponseData.TRANS_TIME = value;
		} else if (mCurrElement.endsWith("TROUTD")) {
			mTransactionResponseData.TROUTD = value;
		} else if (mCurrElement.endsWith("RESYNC_KEY")) {
			mTransactionResponseData.RESYNC_KEY = value;
		} else if (mCurrElement.endsWith("VSP_TRXID")) {
			mTransactionResponseData.VSP_TRXID = value;
		} else if (mCurrElement.endsWith("VSP_CODE")) {
			mTransactionResponseData.VSP_CODE = value;
		} else if (mCurrElement.endsWith("VSP_RESULTDESC")) {
			mTransactionResponseData.VSP_RESULTDESC = value;
		}
		else if (mCurrElement.endsWith("CVV2_CODE")) {
			mTransactionResponseData.CVV2_CODE = value;
		}else if (mCurrElement.endsWith("AVS_CODE")) {
			mTransactionResponseData.AVS_CODE = value;
		}
		else if (mCurrElement.endsWith("INVOICE")) {
			mTransactionResponseData.INVOICE = value;
		}
	}
	
	// Return the TransactionResponseData object with populated data
	public TransactionResponseData GetTransactionResponseData() {
		return mTransactionResponseData;
	}
}
