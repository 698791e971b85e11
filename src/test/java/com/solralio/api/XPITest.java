package com.solralio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BluetoothSled;

@RunWith(RobolectricTestRunner.class)
public class XPITest {

	private final List<String> info = new ArrayList<>();
	private final List<XPI.MSREventArgs> swipes = new ArrayList<>();
	private final List<XPI.DataPacket> packets = new ArrayList<>();
	private BluetoothSled sled;
	private XPI xpi;

	@Before
	public void connect() throws Exception {
		sled = BluetoothSled.pair("VFI-PWM 01");
		XPI.BT_Connected = false;
		xpi = new XPI();
		xpi.SetDownloadInfoDel(info::add);
		xpi.SetMsrDataDel(swipes::add);
		xpi.SetcommDataDel(packets::add);
		assertTrue(BluetoothSled.waitFor(() -> XPI.BT_Connected));
		assertTrue(info.contains("Connected to VFI-PWM 01"));
	}

	@After
	public void disconnect() throws Exception {
		xpi.stopBTConnection();
		sled.disconnect();
	}

	@Test
	public void frameWithWrongLrcIsRefusedAndReachesNoDelegate() throws Exception {
		xpi.enableMSR();
		sled.swipeWithWrongLrc(null, "5500000000000004=2612101");
		sled.swipe(null, "4111111111111111=2512101");
		assertTrue(BluetoothSled.waitFor(() -> !swipes.isEmpty()));
		assertEquals(1, sled.naks());
		assertEquals(1, swipes.size());
		assertEquals("4111111111111111", swipes.get(0).PAN);
		for (XPI.DataPacket p : packets)
			assertFalse(new String(p.Data).contains("5500"));
	}

	/** The bytes the host writes while cmd runs, the wait for an answer cut to 300 ms. */
	private String sent(Runnable cmd) {
		packets.clear();
		xpi.noBlockingNextCommand(true);
		cmd.run();
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder out = new StringBuilder();
		for (XPI.DataPacket p : packets)
			out.append(new String(p.Data, StandardCharsets.ISO_8859_1));
		return out.toString();
	}

	@Test
	public void framesCarryTheValuesGiven() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // decimal comma
		try {
			assertTrue(sent(() -> xpi.setEMVTag("9F02", new byte[6])).contains("C199F02006"));
			String limits = sent(() -> xpi.updateExtendedEMVRecord(1, 1, "G", 12.5, 25, 50,
					new byte[5], new byte[5], new byte[5], new byte[4]));
			assertTrue(limits.contains("1250") && limits.contains("2500") && limits.contains("5000"));
			// base amount 10.00 and other amount 2.50 in cents, four bytes each
			String amounts = "\0\0\u0003\u00e8\0\0\0\u00fa";
			assertTrue(sent(() -> xpi.getCardData(1, 0, 10.00, 2.50)).contains(amounts));
			assertTrue(sent(() -> xpi.cardAuthorization(10.00, 2.50, 0, new String[] { "9F02" }, false, false, false, false)).contains(amounts));
		} finally {
			Locale.setDefault(locale);
		}
		// beep on: first tone 0x40 (off sends zeros)
		assertTrue(sent(() -> xpi.beepOnParsedScan(true)).contains("\0\0\0@"));
	}

	@Test
	public void resultsAreTheOnesMeant() throws Exception {
		// no answer awaited: 0, not the -3 of a timeout
		xpi.noBlockingNextCommand(true);
		assertEquals(0, xpi.queryBatteryLevel());
		assertEquals(0, xpi.powerDown());
		// a line over 16 characters is refused with 2; a prompt without message ID with -5
		assertEquals(2, xpi.displayMessageAndWait("A LINE OF 17 CHAR", "OK"));
		assertEquals(-5, xpi.generalPrompt(null, "1", 1, 4, 0, false, false));
		assertEquals("BC", XPI.ToASCIIString("ABC".getBytes(), 1, 3));
	}
}
