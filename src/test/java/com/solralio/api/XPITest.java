package com.solralio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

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
}
