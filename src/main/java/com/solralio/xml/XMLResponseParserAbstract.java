/*
 * Base for response handlers: XMLResponseParser calls the five abstract methods as SAX events
 * arrive, and subclasses set mSuccessResponse, read through IsSuccessResponse.
 */
package com.solralio.xml;

import org.xml.sax.Attributes;

public abstract class XMLResponseParserAbstract {

	protected boolean mSuccessResponse;

	public XMLResponseParserAbstract()
	{
		mSuccessResponse = false;
	}
	public abstract void StartDocument();
	public abstract void StartElement(String localName, Attributes atts);
	public abstract void Characters(String value);
	public abstract void EndElement(String localName);
	public abstract void EndDocument();

	public boolean IsSuccessResponse()
	{
		return mSuccessResponse;
	}
}
