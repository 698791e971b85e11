package com.solralio.audioreader.uniMag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import com.solralio.audioreader.XMLManager.uniMagConfigXMLManager;

import solralio.payware.R;

@RunWith(RobolectricTestRunner.class)
public class UniMagReaderTest implements uniMagReaderMsg {
	private final List<String> events = new ArrayList<String>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final uniMagReader reader = new uniMagReader(this, app);

	@Test
	public void changedConfigIsRefused() throws Exception {
		assertFalse(load(config().replace("<InputFreq>48000<", "<InputFreq>44100<")));
		assertTrue(events.contains("failure1"));
		assertFalse(reader.startSwipeCard());
		assertTrue(events.contains("failure5"));
		assertFalse(events.contains("connected"));
	}

	@Test
	public void baudRateAbove32767IsRead() throws Exception {
		uniMagConfigXMLManager m = new uniMagConfigXMLManager();
		m.setPathFileName(write(config().replace("<baudRate>9600<", "<baudRate>38400<")));
		assertTrue(m.ReadXMLCfgByModel("robolectric", "robolectric"));
		assertEquals(38400, m.getBaudRate());
	}

	@Test
	public void swipeStopsWhenThePowerToneCannotPlay() throws Exception {
		ShadowAudioTrack.enableIllegalStateOnPlay(true);
		assertTrue(load(config()));
		assertTrue(reader.startSwipeCard());
		endsWithin10s(reader::stopSwipeCard);
		assertFalse(reader.isSwipeCardRunning());
	}

	@Test
	public void replyWithASampleOnTheZeroLineBetweenPreambleUnitsIsRead() throws Exception {
		wavParser p = parser();
		short[] w = wave(frame("IDTECH"));
		w[10 + 5 * 50 - 1] = 0; // the 5th unit's last (low) sample
		endsWithin10s(() -> p.wavDataParser(w, w.length));
		assertTrue(events.contains("connected"));
	}

	@Test
	public void burstsThatEndAfterTheStopUnitAndSilenceDecodeToNothing() throws Exception {
		wavParser p = parser();
		// a frame without bytes, and one that breaks off a slot after the stop unit's low run
		String brokenOff = frame("").substring(0, 2 + 12 * 10 + 10) + "001..........";
		for (String burst : new String[] { frame(""), brokenOff }) {
			short[] w = wave(burst);
			p.wavDataParser(w, w.length);
		}
		assertEquals(8, p.convertBBWave(new short[8], 8).length);
		assertTrue(events.isEmpty());
	}

	/** The reader's own parser, set up from res/raw/config.xml. */
	private wavParser parser() throws Exception {
		assertTrue(load(config()));
		return (wavParser) field(field(reader, "myUniMagReaderImpl"), "myWavParser");
	}

	/**
	 * A reader frame in slots: silence, 12 preamble units, the stop unit, a low run, then each
	 * byte as two nibbles (high first), each a low and a high slot and then its bits LSB first,
	 * 1 as "10" and 0 as "01"; two low slots and silence end it.
	 */
	private static String frame(String text) {
		StringBuilder s = new StringBuilder("..");
		for (int i = 0; i < 12; i++)
			s.append("1100110010");
		s.append("1011010010").append("00000000000");
		for (byte b : text.getBytes())
			for (int nibble : new int[] { b >> 4, b })
				for (int bit = -1; bit < 4; bit++)
					s.append(bit < 0 ? "01" : ((nibble >> bit) & 1) == 1 ? "10" : "01");
		return s.append("00....................").toString();
	}

	/** Samples at the config's 5 a slot (48000 Hz, 9600 baud): '1' high, '0' low, '.' silence. */
	private static short[] wave(String slots) {
		short[] w = new short[slots.length() * 5];
		for (int i = 0; i < w.length; i++)
			w[i] = (short) (("0.1".indexOf(slots.charAt(i / 5)) - 1) * 10000);
		return w;
	}

	/** Runs the step on a thread of its own (a JUnit timeout does not stop a Robolectric test). */
	private static void endsWithin10s(Runnable step) throws InterruptedException {
		Thread t = new Thread(step);
		t.start();
		t.join(10000);
		assertFalse("still running after 10 s", t.isAlive());
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private String config() throws Exception {
		InputStream in = app.getResources().openRawResource(R.raw.config);
		byte[] b = new byte[in.available()];
		in.read(b);
		in.close();
		return new String(b, "UTF-8");
	}

	private boolean load(String xml) throws Exception {
		reader.setXMLFileNameWithPath(write(xml));
		return reader.loadingConfigurationXMLFile(false);
	}

	private String write(String xml) throws Exception {
		File f = new File(app.getFilesDir(), "config.xml");
		FileOutputStream out = new FileOutputStream(f);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		return f.getPath();
	}

	public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData) { events.add("cardData"); }
	public void onReceiveMsgConnected() { events.add("connected"); }
	public void onReceiveMsgToSwipeCard() { events.add("toSwipeCard"); }
	public void onReceiveMsgToConnect() { events.add("toConnect"); }
	public void onReceiveMsgDisconnected() { events.add("disconnected"); }
	public void onReceiveMsgTimeout(String msg) { events.add("timeout"); }
	public void onReceiveMsgSDCardDFailed(String msg) { events.add("sdcard"); }
	public void onReceiveMsgFailureInfo(int index, String msg) { events.add("failure" + index); }
	public boolean getUserGrant(int type, String msg) { return type == 0; }
}
