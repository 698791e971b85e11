package com.solralio.pwc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SarReader;

/** The secure audio reader as MainScreen drives it: a Gateway on the app context, its delegate, a plugged-in reader. */
@RunWith(RobolectricTestRunner.class)
public class GatewaySarTest {

	private static final String TRACK2 = ";4111111111111111=25121011234567890?";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> messages = new ArrayList<String>();
	private final SarReader reader = new SarReader("00A1B2C3", "FFFF9876543210E00001", 2650, "V1.07");
	private Gateway gateway;

	@Before
	public void plugIn() {
		gateway = new Gateway(app, false);
		gateway.SetGatewayDel(messages::add);
		gateway.keepReaderActive(false);
		reader.plugIn(app);
	}

	@After
	public void close() {
		gateway.Close();
	}

	private String last() {
		return messages.get(messages.size() - 1);
	}

	@Test
	public void swipedCardIsSentWithTheReadersFields() throws Exception {
		assertEquals("READER CONNECTED", last());
		assertEquals("00A1B2C3", gateway.PTID_VR1_String);
		assertEquals(2650, gateway.BatteryVoltage_VR1);
		assertEquals("V1.07", gateway.Firmware_VR1);

		gateway.requestSwipe();
		reader.swipe(TRACK2, "JOHN", "DOE");
		assertEquals("SWIPE DATA", last());
		assertEquals("411111******1111", gateway.MaskedPAN_VR1);
		assertEquals("JOHN DOE", gateway.CardholderFirstName_VR1 + " " + gateway.CardholderLastName_VR1);
		assertEquals("B4111111111111111D25121011234567890F000000000000", gateway.EncodedTrack2_String);

		StringBuilder posted = new StringBuilder();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			posted.append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] reply = "<RESPONSE><RESULT>CAPTURED</RESULT></RESPONSE>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		Map<String, String> sale = new HashMap<String, String>();
		sale.put("COMMAND", "SALE");
		sale.put("TRACK_DATA", gateway.MaskedPAN_VR1);
		gateway.submitTransaction(sale, SimpleCrypto.encrypt("android",
				"C1~S1~CUSTOM~http://localhost:" + server.getAddress().getPort() + "/~K1~VISA~SALE"));
		server.stop(0);
		assertTrue(posted.toString(), posted.toString().contains("<VF1_SERIALNUM>00A1B2C3</VF1_SERIALNUM>"
				+ "<VF1_KSN>FFFF9876543210E00001</VF1_KSN><VF1_TD>" + gateway.EncodedTrack2_String + "</VF1_TD>"
				+ "<VF1_CARDHOLDER>JOHN DOE</VF1_CARDHOLDER><VF1_BAT>2650</VF1_BAT><VF1_FW>V1.07</VF1_FW>"
				+ "<VF1_MASKPAN>411111******1111</VF1_MASKPAN>"));
	}

	@Test
	public void brokenSwipeNoSwipeAndUnplugEndAsTheScreenExpects() {
		gateway.requestSwipe();
		reader.badSwipe(TRACK2, "JOHN", "DOE");
		assertEquals("SWIPE ERROR", last());

		gateway.requestSwipe();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("TIMEOUT ERROR", last());

		reader.unplug(app);
		assertEquals("READER DISCONNECTED", last());
		assertFalse(gateway.readerConnected());
		assertEquals("", gateway.PTID_VR1_String);
	}
}
