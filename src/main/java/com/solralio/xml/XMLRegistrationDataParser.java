/*
 * Builds a RegistrationResponseData from the SAX callbacks that XMLResponseParser relays.
 * StartElement creates the response object on RESPONSE, and a fresh card-type, supported-function
 * or transaction-type object when one of those opens. Characters copies the current element's text
 * into the matching field, and EndElement attaches the finished child to its parent list. RESPONSE
 * has to open before any other element, because every field write and list add goes through
 * mRegistrationResponseData. After EndDocument, GetRegistrationResponseData returns the filled
 * object.
 */
package com.solralio.xml;

import android.util.Log;

import com.solralio.data.RegistrationResponseCardTypeData;
import com.solralio.data.RegistrationResponseData;
import com.solralio.data.RegistrationResponseSupportedFunctions;
import com.solralio.data.RegistrationResponseSupportedFunctionsTransactionType;
import com.solralio.pwc.GatewayImpl;

import org.xml.sax.Attributes;

public class XMLRegistrationDataParser extends XMLResponseParserAbstract{

	private RegistrationResponseData mRegistrationResponseData;
	private RegistrationResponseCardTypeData mCurrCardTypeData;
	private RegistrationResponseSupportedFunctions mCurrSupportedFunctions;
	private RegistrationResponseSupportedFunctionsTransactionType mCurrTransactionType;
	/**
	 * Name of the element whose text is being read; it is empty between elements, so Characters
	 * ignores text that follows a closing tag.
	 */
	private String mCurrElement = "";

	public XMLRegistrationDataParser()
	{
		super();
	}

	@Override
	public void StartDocument() {
	}

	@Override
	public void StartElement(String localName, Attributes atts) {

		if(localName.equals("RESPONSE"))
		{
			mRegistrationResponseData = new RegistrationResponseData();
		}
		else if(localName.equals("CARD_TYPE"))
		{
			mCurrCardTypeData = new RegistrationResponseCardTypeData();
			// Only the exact attribute value "1" counts as enabled; any other value leaves the
			// card type disabled.
			mCurrCardTypeData.mIsEnabled = atts.getValue("ENABLED").equals("1");
		}
		else if(localName.equals("SUPPORTED_FUNCTION"))
		{
			mCurrSupportedFunctions = new RegistrationResponseSupportedFunctions();
			mCurrSupportedFunctions.mProcessorName = atts.getValue("PROCESSOR_ID");
			mCurrSupportedFunctions.mFunctionId = atts.getValue("ID");
		}
		else if(localName.equals("TRANSACTION_TYPE"))
		{
			mCurrTransactionType = new RegistrationResponseSupportedFunctionsTransactionType();
			mCurrTransactionType.mIsEnabled = atts.getValue("ENABLED").equals("1");
		}
		// Recorded after the branches so Characters can route this element's text, including leaf
		// elements such as RESULT that need no object of their own.
		mCurrElement = localName;
	}

	@Override
	public void Characters(String value) {

		if(GatewayImpl.useDDMS)
			Log.i("log","xml parse: "+mCurrElement+":"+value);
		// Each call receives the element's whole text so far, so overwriting the field leaves the
		// complete value once the last chunk arrives.
		if(mCurrElement.equals("RESPONSE_TEXT"))
		{
			mRegistrationResponseData.RESPONSE_TEXT = value;
		}
		else if(mCurrElement.equals("RESULT"))
		{
			mRegistrationResponseData.RESULT = value;
		}
		else if(mCurrElement.equals("RESULT_CODE"))
		{
			mRegistrationResponseData.RESULT_CODE = value;
		}
		else if(mCurrElement.equals("TERMINATION_STATUS"))
		{
			mRegistrationResponseData.TERMINATION_STATUS = value;
		}
		else if(mCurrElement.equals("VSP_CODE"))
		{
			mRegistrationResponseData.VSP_CODE = value;
		}
		else if(mCurrElement.equals("VSP_RESULTDESC"))
		{
			mRegistrationResponseData.VSP_RESULTDESC = value;
		}
		else if(mCurrElement.equals("VSP_TRXID"))
		{
			mRegistrationResponseData.VSP_TRXID = value;
		}
		else if(mCurrElement.equals("DEVICEKEY"))
		{
			mRegistrationResponseData.DEVICEKEY = value;
		}
		else if(mCurrElement.equals("CARD_TYPE"))
		{
			mCurrCardTypeData.mCardName = value;
		}
		else if(mCurrElement.equals("TRANSACTION_TYPE"))
		{
			mCurrTransactionType.mTransactionType = value;
		}
	}

	@Override
	public void EndElement(String localName) {
		mCurrElement = "";
		if(localName.equals("CARD_TYPE"))
		{
			mRegistrationResponseData.mRegistrationResponseCardTypeDataVector.add(mCurrCardTypeData);
		}
		else if(localName.equals("SUPPORTED_FUNCTION"))
		{
			mRegistrationResponseData.mRegistrationResponseSupportedFunctionsVector.add(mCurrSupportedFunctions);			
		}
		else if(localName.equals("TRANSACTION_TYPE"))
		{
			// Transaction types are added to the most recently opened SUPPORTED_FUNCTION, so they
			// must be nested inside one.
			mCurrSupportedFunctions.mTransactionTypeVector.add(mCurrTransactionType);						
		}

	}

	@Override
	public void EndDocument() {
		// Set once the document reaches its end; it says nothing about the RESULT value itself.
		mSuccessResponse = true;

	}
	public RegistrationResponseData GetRegistrationResponseData()
	{
		return mRegistrationResponseData;
	}
}
