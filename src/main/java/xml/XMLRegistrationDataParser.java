/*
 * Builds a RegistrationResponseData from parser callbacks, including a list of card types and a
 * list of supported functions, each function holding its own list of transaction types.
 * StartElement creates the object for CARD_TYPE, SUPPORTED_FUNCTION or TRANSACTION_TYPE and reads
 * its attributes, Characters stores the element text into it, and EndElement appends it to its
 * parent's vector. A TRANSACTION_TYPE is appended to the SUPPORTED_FUNCTION opened last, so
 * element nesting decides ownership. COL_2 to COL_7 are written into static fields of SharedData
 * rather than the result, so they outlive this parser and are overwritten by the next registration
 * parsed.
 */
package xml;

import org.xml.sax.Attributes;

import solralio.payware.data.RegistrationResponseCardTypeData;
import solralio.payware.data.RegistrationResponseData;
import solralio.payware.data.RegistrationResponseSupportedFunctions;
import solralio.payware.data.RegistrationResponseSupportedFunctionsTransactionType;
import solralio.payware.data.SharedData;

public class XMLRegistrationDataParser extends XMLResponseParserAbstract {
	private final String TAG = "XMLRegistrationDataParser";
	private RegistrationResponseData mRegistrationResponseData;
	/**
	 * Card type opened by the last CARD_TYPE start tag; filled by Characters and appended on its
	 * end tag.
	 */
	private RegistrationResponseCardTypeData mCurrCardTypeData;
	/**
	 * Function opened by the last SUPPORTED_FUNCTION start tag; it stays current until the next
	 * one so nested transaction types attach to it.
	 */
	private RegistrationResponseSupportedFunctions mCurrSupportedFunctions;
	/**
	 * Transaction type opened last; appended to mCurrSupportedFunctions on its end tag.
	 */
	private RegistrationResponseSupportedFunctionsTransactionType mCurrTransactionType;
	private String mCurrElement = "";
	
	public XMLRegistrationDataParser() {}
		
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
			mRegistrationResponseData = new RegistrationResponseData ();
		} else if (name.equals("CARD_TYPE")) {
			mCurrCardTypeData = new RegistrationResponseCardTypeData ();
			// Only the exact value "1" counts as enabled; "true" or "0" both give false.
			mCurrCardTypeData.mIsEnabled = atts.getValue("ENABLED").equals("1");
		} else if (name.equals("SUPPORTED_FUNCTION")) {
			mCurrSupportedFunctions = new RegistrationResponseSupportedFunctions ();
			// The PROCESSOR_ID attribute is stored as the processor name, the ID attribute as the
			// function id.
			mCurrSupportedFunctions.mProcessorName = atts.getValue("PROCESSOR_ID");
			mCurrSupportedFunctions.mFunctionId = atts.getValue("ID");
		} else if (name.equals("TRANSACTION_TYPE")) {
			mCurrTransactionType = new RegistrationResponseSupportedFunctionsTransactionType();
			mCurrTransactionType.mIsEnabled = atts.getValue("ENABLED").equals("1");
		}
		
		// Remembered so Characters knows which field the next text belongs to.
		mCurrElement = name;
	}
	
	@Override
	public void EndElement(String name) {
		// Cleared before appending so text after a closing tag goes nowhere.
		mCurrElement = "";
		
		if (name.equals("CARD_TYPE")) {
			mRegistrationResponseData.mRegistrationResponseCardTypeDataVector.add(mCurrCardTypeData);
		} else if (name.equals("SUPPORTED_FUNCTION")) {
			mRegistrationResponseData.mRegistrationResponseSupportedFunctionsVector.add(mCurrSupportedFunctions);
		} else if (name.equals("TRANSACTION_TYPE")) {
			// Added to the function opened most recently, not to the response itself.
			mCurrSupportedFunctions.mTransactionTypeVector.add(mCurrTransactionType);
		}
	}
	
	@Override
	public void Characters(String value) {		
		if (mCurrElement.equals("RESPONSE_TEXT")) {
			mRegistrationResponseData.RESPONSE_TEXT = value;
		} else if (mCurrElement.equals("RESULT")) {
			mRegistrationResponseData.RESULT = value;
		} else if (mCurrElement.equals("RESULT_CODE")) {
			mRegistrationResponseData.RESULT_CODE = value;
		} else if (mCurrElement.equals("TERMINATION_STATUS")) {
			mRegistrationResponseData.TERMINATION_STATUS = value;
		} else if (mCurrElement.equals("VSP_CODE")) {
			mRegistrationResponseData.VSP_CODE = value;
		} else if (mCurrElement.equals("VSP_RESULTDESC")) {
			mRegistrationResponseData.VSP_RESULTDESC = value;
		} else if (mCurrElement.equals("VSP_TRXID")) {
			mRegistrationResponseData.VSP_TRXID = value;
		}
		// Column values are kept in the shared data
		else if (mCurrElement.equals("COL_2")) {
			SharedData.msCOL_2 = value;
		} else if (mCurrElement.equals("COL_3")) {
			SharedData.msCOL_3 = value;
		} else if (mCurrElement.equals("COL_4")) {
			SharedData.msCOL_4 = value;
		} else if (mCurrElement.equals("COL_5")) {
			SharedData.msCOL_5 = value;
		} else if (mCurrElement.equals("COL_6")) {
			SharedData.msCOL_6 = value;
		} else if (mCurrElement.equals("COL_7")) {
			SharedData.msCOL_7 = value;
		} 
		else if (mCurrElement.equals("DEVICEKEY")) {
			mRegistrationResponseData.DEVICEKEY = value;
		} else if (mCurrElement.equals("CARD_TYPE")) {
			// The CARD_TYPE element's own text is the card name; its ENABLED flag came from the
			// start tag.
			mCurrCardTypeData.mCardName = value;
		} else if (mCurrElement.equals("TRANSACTION_TYPE")) {
			mCurrTransactionType.mTransactionType = value;
		}
	}
	
	// Return the RegistrationResponseData object with populated data
	public RegistrationResponseData GetRegistrationResponseData() {
		return mRegistrationResponseData;
	}
}
