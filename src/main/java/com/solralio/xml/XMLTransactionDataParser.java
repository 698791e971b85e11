/*
 * Collects a flat map from element name to text for a transaction response, plus the RSA and RSV
 * attributes of RESPONSE. Nesting is not kept, so when an element name repeats only its last text
 * remains.
 */
package com.solralio.xml;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class XMLTransactionDataParser extends XMLResponseParserAbstract{

	private Map<String, String> valueDict;
	private String mCurrElement = "";

	public XMLTransactionDataParser()
	{
		super();
		valueDict = new HashMap<String, String>();
	}

	@Override
	public void StartDocument() {
	}

	@Override
	public void StartElement(String localName, Attributes atts) {

		if(localName.equals("RESPONSE"))
		{
			// A new RESPONSE discards earlier values; a missing attribute is stored as null.
			valueDict.clear();
			valueDict.put("RSA", atts.getValue("RSA"));
			valueDict.put("RSV", atts.getValue("RSV"));
		}
		mCurrElement = localName;
	}

	@Override
	public void Characters(String value) {

		valueDict.put(mCurrElement, value);
	}

	@Override
	public void EndElement(String localName) {
		mCurrElement = "";
	}

	@Override
	public void EndDocument() {
		mSuccessResponse = true;

	}
	public Map<String, String> GetTransactionResponseData()
	{
		return valueDict;
	}
}
