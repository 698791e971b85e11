/*
 * Wraps a namespace-aware SAX reader and forwards its document, element and text events to an
 * XMLResponseParserAbstract handler, which builds the actual result. A caller constructs it with a
 * handler, calls Parse on the input and then reads the result from the handler. Text is buffered
 * per element so the handler sees whole values.
 */
package com.solralio.xml;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XMLResponseParser extends DefaultHandler {

	XMLReader mXMLReader;
	XMLResponseParserAbstract mXMLResponseMethod;
	// The current element's text so far; it can come in several chunks, e.g. around an entity.
	private final StringBuilder mText = new StringBuilder();

	public XMLResponseParser(XMLResponseParserAbstract obj)
	{
		super();
		mXMLResponseMethod = obj;
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			mXMLReader = sp.getXMLReader();
			mXMLReader.setContentHandler(this);
			// Do not resolve external entities in responses
			try
			{
				mXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				mXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception ex)
			{
			}
		}
		catch(Exception ex)
		{
		}
	}

	public void Parse(InputSource is) throws Exception
	{
		try
		{
			mXMLReader.parse(is);
		}
		catch(Exception ex)
		{
			throw ex;
		}
	}

	@Override
	public void startDocument() throws SAXException {		
		mXMLResponseMethod.StartDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		mXMLResponseMethod.EndDocument();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// The buffer is cleared at both element start and end, so text never carries across
		// element boundaries.
		mText.setLength(0);
		mXMLResponseMethod.StartElement(localName, atts);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		mText.setLength(0);
		mXMLResponseMethod.EndElement(localName);
	}

	@Override
	public void characters(char []ch, int start, int length) {
		mText.append(ch, start, length);
		// The full text so far is passed on with each chunk, and handlers overwrite rather than
		// append, so their final value is the whole text. For example, "A&amp;B" may arrive as
		// "A", "&", "B" and be forwarded as "A", "A&", "A&B".
		mXMLResponseMethod.Characters(mText.toString());
	}
}
