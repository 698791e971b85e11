package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in for the SolraLio secure audio reader (VR1/SAR), the card reader on the headset jack that
 * com.solralio.api.AudioReader listens to. It sends the reader's frames, in the framing stated at the
 * top of AudioReader, as the microphone audio of the app's AudioRecord (Robolectric's
 * ShadowAudioRecord), and is plugged in and out with the headset broadcast a user's plug gives.
 * It masks the PAN of track 2 and packs track 2, a character a nibble, into 24 bytes; the real
 * reader's cipher is not known, so it enciphers nothing.
 * Each call returns once the app has decoded the audio and the main looper has run its messages.
 */
public class SarReader implements ShadowAudioRecord.AudioRecordSource {

	private final byte[] ptid, ksn;
	private final int battery;
	private final String firmware;
	private byte[] audio = new byte[0];
	private int pos, idleReads, rate = 8000;

	/** A reader with its serial (PTID) and KSN in hex, battery in millivolts and firmware. */
	public SarReader(String ptidHex, String ksnHex, int batteryMillivolts, String firmware) {
		ptid = bytes(ptidHex);
		ksn = bytes(ksnHex);
		battery = batteryMillivolts;
		this.firmware = firmware;
		ShadowAudioRecord.setSourceProvider(record -> {
			rate = record.getSampleRate();
			return this;
		});
	}

	/** The user plugs the reader in: it wakes up and answers with serial, KSN, battery and firmware. */
	public void plugIn(Context c) {
		play(frame('W', ptid, ksn, new byte[] { (byte) (battery >> 8), (byte) battery }, firmware.getBytes()));
		plug(c, 1);
		flush();
	}

	public void unplug(Context c) {
		plug(c, 0);
	}

	/** A card swipe, e.g. swipe(";4111111111111111=25121011234567890?", "JOHN", "DOE"). */
	public void swipe(String track2, String firstName, String lastName) {
		play(swipeFrame(track2, firstName, lastName));
		flush();
	}

	/** A swipe that breaks off half way, as when the card leaves the slot too soon. */
	public void badSwipe(String track2, String firstName, String lastName) {
		byte[] f = swipeFrame(track2, firstName, lastName);
		play(Arrays.copyOf(f, f.length / 2));
		flush();
	}

	@Override
	public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
		synchronized (this) {
			int n = Math.min(size, audio.length - pos);
			System.arraycopy(audio, pos, b, off, n);
			Arrays.fill(b, off + n, off + size, (byte) 0);
			pos += n;
			if (n == 0) {
				idleReads++;
				notifyAll();
			}
		}
		try {
			Thread.sleep(size * 500L / rate);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return size;
	}

	private byte[] swipeFrame(String track2, String firstName, String lastName) {
		String pan = track2.substring(1, track2.indexOf('='));
		String masked = pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4);
		byte[] td = new byte[24];
		for (int i = 0; i < track2.length() && i < 48; i++) {
			td[i / 2] |= (track2.charAt(i) & 0x0f) << (i % 2 == 0 ? 4 : 0);
		}
		return frame('S', ksn, masked.getBytes(), firstName.getBytes(), lastName.getBytes(), td);
	}

	private static byte[] frame(char type, byte[]... fields) {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(type);
		for (byte[] x : fields) {
			f.write(x.length);
			f.write(x, 0, x.length);
		}
		return f.toByteArray();
	}

	/** Queues a frame as audio: per byte a start bit and 8 bits, LSB first, one sample each; then quiet. */
	private synchronized void play(byte[] frame) {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		pcm.write(audio, pos, audio.length - pos);
		for (byte b : frame) {
			sample(pcm, true);
			for (int k = 0; k < 8; k++) sample(pcm, (b >> k & 1) == 1);
		}
		for (int i = 0; i < 40; i++) sample(pcm, false);
		audio = pcm.toByteArray();
		pos = 0;
	}

	private static void sample(ByteArrayOutputStream pcm, boolean one) {
		int s = one ? 20000 : 0;
		pcm.write(s & 0xff);
		pcm.write(s >> 8);
	}

	/** Waits until the app has read all queued audio and asked for more, then runs the main looper. */
	private void flush() {
		synchronized (this) {
			int seen = idleReads;
			long end = System.currentTimeMillis() + 10000;
			try {
				while ((pos < audio.length || idleReads == seen) && System.currentTimeMillis() < end) wait(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			if (pos < audio.length) throw new AssertionError("the app does not record the reader");
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void plug(Context c, int state) {
		c.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
