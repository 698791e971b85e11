/*
 * Captures TERMINATION_STATUS, RESULT_CODE and RESPONSE_TEXT into a SignatureResponseData created
 * when RESPONSE opens, ignoring every other element. EndDocument sets the success flag, and
 * GetSignatureResponseData returns null if RESPONSE never opened.
 */
package xml;

import org.xml.sax.Attributes;

import solralio.payware.data.SignatureResponseData;

public class XMLSignatureResponseDataParser extends XMLResponseParserAbstract {
	private final String TAG = "XMLSignatureResponseDataParser";
	private SignatureResponseData mSignatureResponseData;
	private String mCurrElement = "";
	
	public XMLSignatureResponseDataParser() {}
		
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
			mSignatureResponseData = new SignatureResponseData ();
		}
		
		mCurrElement = name;
	}
	
	@Override
	public void EndElement(String name) {
		// Reset on each end tag so whitespace between elements is not stored.
		mCurrElement = "";
	}
	
	@Override
	public void Characters(String value) {		
		// Each call passes the text gathered so far for the element, so the last call leaves the
		// full value.
		if (mCurrElement.equals("TERMINATION_STATUS")) {
			mSignatureResponseData.TERMINATION_STATUS = value;
		} else if (mCurrElement.equals("RESULT_CODE")) {
			mSignatureResponseData.RESULT_CODE = value;
		} else if (mCurrElement.equals("RESPONSE_TEXT")) {
			mSignatureResponseData.RESPONSE_TEXT = value;
		}
	}
	
	// Return the SignatureResponseData object with populated data
	public SignatureResponseData GetSignatureResponseData() {
		return mSignatureResponseData;
	}
}
