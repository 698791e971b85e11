package com.solralio.audioreader.uniMag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.solralio.pwc.GatewayImpl;

import solralio.payware.R;
import standin.UniMagReaderStandIn;

@RunWith(RobolectricTestRunner.class)
public class UniMagReaderTest implements uniMagReaderMsg {
	private final List<String> events = new ArrayList<String>();
	private byte[] card;
	private Application app;
	private uniMagReader reader;
	private UniMagReaderStandIn device;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		GatewayImpl.useDDMS = false; // as in a new process: an earlier test's Gateway turned logging on
		device = new UniMagReaderStandIn(app);
		reader = new uniMagReader(this, app);
	}

	@After
	public void tearDown() {
		reader.stopSwipeCard();
		reader.unregisterListen();
	}

	@Test
	public void swipedCardReachesTheCallbackWithItsData() throws Exception {
		assertTrue(load(config()));
		plugIn();
		assertTrue(reader.startSwipeCard());
		await("toSwipeCard");
		byte[] sent = device.swipe("%B4111111111111111^DOE/JOHN^2512101?", ";4111111111111111=2512101?");
		await("cardData");
		assertArrayEquals(sent, card);
	}

	@Test
	public void changedConfigIsRefused() throws Exception {
		assertFalse(load(config().replace("<InputFreq>48000<", "<InputFreq>44100<")));
		assertTrue(events.contains("failure1"));
		assertFalse(reader.startSwipeCard());
		assertTrue(events.contains("failure5"));
		assertFalse(events.contains("connected"));
	}

	@Test
	public void swipeThatDoesNotComeTimesOut() throws Exception {
		assertTrue(load(config()));
		reader.setTimeoutOfSwipeCard(10);
		plugIn();
		reader.startSwipeCard();
		await("toSwipeCard");
		await("timeout");
		assertFalse(events.contains("cardData"));
	}

	private String config() throws Exception {
		InputStream in = app.getResources().openRawResource(R.raw.config);
		byte[] b = new byte[in.available()];
		in.read(b);
		in.close();
		return new String(b, "UTF-8");
	}

	private boolean load(String xml) throws Exception {
		File f = new File(app.getFilesDir(), "config.xml");
		FileOutputStream out = new FileOutputStream(f);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		reader.setXMLFileNameWithPath(f.getPath());
		return reader.loadingConfigurationXMLFile(false);
	}

	/** The user plugs the reader in; it is powered up and answers. */
	private void plugIn() throws Exception {
		device.plugIn();
		shadowOf(Looper.getMainLooper()).idle();
		await("connected");
	}

	private void await(String event) throws InterruptedException {
		for (int i = 0; i < 600 && !has(event); i++)
			Thread.sleep(50);
		assertTrue(event + " in " + events, has(event));
	}

	private boolean has(String event) {
		synchronized (events) {
			return events.contains(event);
		}
	}

	private void event(String e) {
		synchronized (events) {
			events.add(e);
		}
	}

	public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData) {
		card = new byte[cardData.length + 1];
		card[0] = flagOfCardData;
		System.arraycopy(cardData, 0, card, 1, cardData.length);
		event("cardData");
	}
	public void onReceiveMsgConnected() { event("connected"); }
	public void onReceiveMsgToSwipeCard() { event("toSwipeCard"); }
	public void onReceiveMsgToConnect() { event("toConnect"); }
	public void onReceiveMsgDisconnected() { event("disconnected"); }
	public void onReceiveMsgTimeout(String msg) { event("timeout"); }
	public void onReceiveMsgSDCardDFailed(String msg) { event("sdcard"); }
	public void onReceiveMsgFailureInfo(int index, String msg) { event("failure" + index); }
	public boolean getUserGrant(int type, String msg) { return type == 0; }
}
