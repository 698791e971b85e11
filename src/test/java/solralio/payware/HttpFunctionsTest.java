package solralio.payware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solralio.payware.data.ClientData;
import solralio.payware.data.RegistrationResponseData;
import solralio.payware.data.SharedData;
import solralio.payware.data.TransactionData;
import solralio.payware.data.TransactionResponseData;
import standin.GatewayServer;
import xml.XMLFactory;
import xml.XMLRegistrationDataParser;
import xml.XMLResponseParser;
import xml.XMLTransactionDataParser;

/** The app's requests, posted by HttpFunctions to the gateway stand-in, read by the app's parsers. */
@RunWith(RobolectricTestRunner.class)
public class HttpFunctionsTest {
	private GatewayServer gateway;

	@Before
	public void setUp() throws Exception {
		gateway = new GatewayServer(GatewayServer.defaultAccounts()).start();
		SharedData.msCurrClientData = new ClientData();
		SharedData.msCurrClientData.mId = 2; // Test Drive, as SplashScreen starts a fresh install
		SharedData.msServerURL = RuntimeEnvironment.getApplication().getString(R.string.demo_transaction_url);
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	private TransactionResponseData sale(String card, String force) throws Exception {
		TransactionData sale = new TransactionData();
		sale.COMMAND = "SALE";
		sale.ACCT_NUM = card;
		sale.EXP_MONTH = "12";
		sale.EXP_YEAR = "49";
		sale.TRANS_AMOUNT = "12.50";
		sale.FORCE_FLAG = force;
		XMLTransactionDataParser parser = new XMLTransactionDataParser();
		new XMLResponseParser(parser).Parse(HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, XMLFactory.GetTransactionXML(sale)));
		return parser.GetTransactionResponseData();
	}

	@Test
	public void saleIsApprovedThenDuplicateUntilForcedAndBadCardDeclined() throws Exception {
		TransactionResponseData first = sale("4111111111111111", "FALSE");
		assertEquals("4", first.RESULT_CODE);
		assertEquals("12.50", first.TRANS_AMOUNT);

		TransactionResponseData again = sale("4111111111111111", "FALSE");
		assertEquals("6", again.RESULT_CODE);
		assertTrue(again.isDuplicate);

		TransactionResponseData forced = sale("4111111111111111", "TRUE");
		assertEquals("4", forced.RESULT_CODE);
		assertNotEquals(first.CTROUTD, forced.CTROUTD);

		TransactionResponseData badLuhn = sale("4111111111111112", "FALSE");
		assertEquals("DECLINED", badLuhn.RESULT);
		assertFalse(badLuhn.isDuplicate);
	}

	private RegistrationResponseData register(String password) throws Exception {
		ClientData client = new ClientData();
		client.CLIENT_ID = "10010002";
		client.SERIAL_NUM = "10010002_android";
		XMLRegistrationDataParser parser = new XMLRegistrationDataParser();
		new XMLResponseParser(parser).Parse(HttpFunctions.DoHttpPostResponse(SharedData.msServerURL,
				XMLFactory.GetRegistrationQueryXML(client, "clerk", password)));
		return parser.GetRegistrationResponseData();
	}

	@Test
	public void registrationNeedsTheAccountPasswordAndGivesKeyAndFlags() throws Exception {
		assertEquals("ERROR", register("wrong").RESULT);

		RegistrationResponseData ok = register("clerk2");
		assertTrue(ok.DEVICEKEY.length() > 0);
		ok.clearFields();
		assertEquals("VISA|MC", ok.GetAcceptedCardsCombined());
		assertEquals("SALE|VOID", ok.GetVisaAvailableTransaction());
		assertTrue(SharedData.voidme);
		assertFalse(SharedData.credit);
	}

	@Test
	public void stoppedServerGivesNull() {
		gateway.stop();
		assertNull(HttpFunctions.DoHttpPostResponse(SharedData.msServerURL, XMLFactory.GetLastTransactionXML()));
	}
}
