package xml;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Passes SAX callbacks on to a response-specific handler, giving it each element's local name and,
 * with each text chunk, the element's text read so far.
 */
public class XMLResponseParser extends DefaultHandler {
	XMLResponseParserAbstract mXMLResponseMethod;
	// The current element's text so far; it can come in several chunks, e.g. around an entity.
	private final StringBuilder mText = new StringBuilder();
	XMLReader mXMLReader;
	
	public XMLResponseParser(XMLResponseParserAbstract aXMLResponseMethod) {
		mXMLResponseMethod = aXMLResponseMethod;
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			mXMLReader = sp.getXMLReader();
			mXMLReader.setContentHandler(this);
			// Do not resolve external entities; not every reader supports these features
			try {
				mXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				mXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {}
		} catch (Exception e) {};
	}
	
	/**
	 * Parsing runs on the calling thread. If it throws, the handler's EndDocument never runs, so
	 * its success flag stays false.
	 */
	public void Parse(InputSource input) throws Exception {		
		try {
			mXMLReader.parse(input);
		} catch (Exception e) {
			throw e;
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
	public void startElement(String namespaceURI, String localName,	String qName, Attributes atts) throws SAXException {
		mText.setLength(0);
	
		// Only the local name is passed on; the namespace URI and qualified name are dropped.
		mXMLResponseMethod.StartElement(localName, atts);
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		mText.setLength(0);
		mXMLResponseMethod.EndElement(localName);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may reuse the array, so only the slice from start to start+length is copied.
		mText.append(ch, start, length);
		mXMLResponseMethod.Characters(mText.toString());
	}
}
