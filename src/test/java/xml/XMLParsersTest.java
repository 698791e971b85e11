/*
 * Feeds canned gateway replies through the XMLResponseParser classes and their handlers, then
 * reads the parsed data back. One reply checks that the header COMMAND and each RECORD's fields
 * land in separate objects. The other checks that text holding an entity comes out whole in both
 * XML packages.
 */
package xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

import solralio.payware.data.DaySummaryResponseData;

public class XMLParsersTest {

	@Test
	public void daySummaryReplyGivesHeaderAndOneRecordPerRecordElement() throws Exception {
		XMLDaySummaryResponseDataParser handler = new XMLDaySummaryResponseDataParser();
		new XMLResponseParser(handler).Parse(new InputSource(new StringReader(
				"<RESPONSE><COMMAND>DAYSUMMARY</COMMAND>"
				+ "<RECORD><COMMAND>SALE</COMMAND><ITEMCOUNT>2</ITEMCOUNT><CHARGE_TOTAL>3.00</CHARGE_TOTAL></RECORD>"
				+ "<RECORD><COMMAND>CREDIT</COMMAND><ITEMCOUNT>1</ITEMCOUNT></RECORD></RESPONSE>")));
		DaySummaryResponseData data = handler.GetDaySummaryResponseData();
		assertEquals("DAYSUMMARY", data.COMMAND);
		assertEquals(2, data.mDaySummaryRecordDataVector.size());
		// The header and each record have their own COMMAND, so DAYSUMMARY must not be overwritten
		// by SALE or CREDIT.
		assertEquals("SALE", data.mDaySummaryRecordDataVector.get(0).COMMAND);
		assertEquals("3.00", data.mDaySummaryRecordDataVector.get(0).CHARGE_TOTAL);
		assertEquals("1", data.mDaySummaryRecordDataVector.get(1).ITEMCOUNT);
	}

	@Test
	public void textAroundAnEntityIsKeptWhole() throws Exception {
		String reply = "<RESPONSE><REFERENCE>Smith &amp; Sons</REFERENCE><RESPONSE_TEXT>Smith &amp; Sons</RESPONSE_TEXT></RESPONSE>";
		XMLLastTransactionDataParser last = new XMLLastTransactionDataParser();
		new XMLResponseParser(last).Parse(new InputSource(new StringReader(reply)));
		// A SAX parser may report this text in several pieces around &amp;, so the handler has to
		// join them to get the whole value.
		assertEquals("Smith & Sons", last.GetLastTransactionResponseData().REFERENCE);
		com.solralio.xml.XMLTransactionDataParser map = new com.solralio.xml.XMLTransactionDataParser();
		new com.solralio.xml.XMLResponseParser(map).Parse(new InputSource(new StringReader(reply)));
		assertEquals("Smith & Sons", map.GetTransactionResponseData().get("RESPONSE_TEXT"));
	}
}
