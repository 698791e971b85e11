package com.solralio.audioreader.uniMag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
