/*
 * Base for the response handlers that receive start, end and text callbacks by local element name;
 * a handler sets mSuccessResponse, which IsSuccessResponse reports.
 */
package xml;

import org.xml.sax.Attributes;

public abstract class XMLResponseParserAbstract {
	/**
	 * False until a handler sets it, which the response handlers do in EndDocument, so a parse
	 * that stops before the document end leaves it false.
	 */
	protected boolean mSuccessResponse = false;
	
	public abstract void StartDocument();
	
	public abstract void EndDocument();
	
	public abstract void StartElement(String name, Attributes atts);
	
	public abstract void EndElement(String name);
	
	public abstract void Characters(String value);
	
	public boolean IsSuccessResponse() {
		return mSuccessResponse;
	}
}
