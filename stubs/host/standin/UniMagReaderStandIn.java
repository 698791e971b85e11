/*
 * Stand-in for the uniMag audio-jack card reader (the device itself, which can't be had). While
 * plugged in, every recording the app starts hears the reader: its power-up reply "IDTECH", then
 * each card swiped since, as the audio frames that the app's wavParser decodes (settings of
 * res/raw/config.xml: 48000 Hz, 9600 baud, amplitude 10000). The audio reaches the app's
 * AudioRecord through Robolectric's ShadowAudioRecord; plugging in is the headset-plug broadcast.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class UniMagReaderStandIn {
	static final int RATE = 48000, SLOT = 5, AMPLITUDE = 10000;

	private final Context context;
	private final List<short[]> swipes = new ArrayList<short[]>();
	private volatile boolean plugged;

	/** Puts the reader behind the app's AudioRecord; it stays silent until plugged in. */
	public UniMagReaderStandIn(Context context) {
		this.context = context;
		// Robolectric asks for the source on every read, so each AudioRecord keeps its own.
		Map<AudioRecord, Recording> recordings = new WeakHashMap<AudioRecord, Recording>();
		ShadowAudioRecord.setSourceProvider(record -> {
			synchronized (recordings) {
				if (!recordings.containsKey(record))
					recordings.put(record, new Recording());
				return recordings.get(record);
			}
		});
	}

	/** The user plugs the reader into the headset jack. The broadcast runs on the main looper. */
	public void plugIn() {
		plugged = true;
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
	}

	public void unplug() {
		plugged = false;
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
	}

	/**
	 * The user swipes a card; the reader sends it in the current recording, after its reply.
	 * Returns the bytes sent: the flag, then the block the app's callback receives.
	 */
	public byte[] swipe(String track1, String track2) {
		byte[] data = cardData(track1, track2);
		synchronized (swipes) {
			swipes.add(frame(data));
		}
		return data;
	}

	/**
	 * The reader's card block: flag 0x84, then STX, the track area's length, the lengths of
	 * tracks 1 to 3 at bytes 5 to 7, the tracks from byte 10, an XOR check byte and ETX.
	 */
	static byte[] cardData(String track1, String track2) {
		byte[] t1 = track1.getBytes(), t2 = track2.getBytes();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = t1.length + t2.length;
		out.write(0x84);
		out.write(0x02);
		out.write(n & 0xFF);
		out.write(n >> 8);
		out.write(0);
		out.write(0);
		out.write(t1.length);
		out.write(t2.length);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(t1, 0, t1.length);
		out.write(t2, 0, t2.length);
		int check = 0;
		for (byte b : t1) check ^= b;
		for (byte b : t2) check ^= b;
		out.write(check);
		out.write(0x03);
		return out.toByteArray();
	}

	/**
	 * One frame of audio: preamble units "1100110010", the stop unit "1011010010", a low run,
	 * then each byte as two nibble frames (high nibble first) of a low and a high slot followed
	 * by one slot pair a bit, LSB first: 1 is high-low, 0 is low-high.
	 */
	static short[] frame(byte[] data) {
		Wave w = new Wave();
		w.level(0, 2 * SLOT);
		for (int i = 0; i < 12; i++)
			w.slots("1100110010");
		w.slots("1011010010");
		w.level(-AMPLITUDE, 12 * SLOT);
		boolean first = true;
		for (byte b : data) {
			for (int nibble : new int[] { (b >> 4) & 0x0F, b & 0x0F }) {
				w.slots(first ? "1" : "01");
				first = false;
				for (int bit = 0; bit < 4; bit++)
					w.slots(((nibble >> bit) & 1) == 1 ? "10" : "01");
			}
		}
		w.slots("00");
		w.level(0, 2 * SLOT);
		return w.toArray();
	}

	static short[] silence(double seconds) {
		return new short[(int) (seconds * RATE)];
	}

	private static class Wave {
		private short[] samples = new short[4096];
		private int size;

		void level(int value, int count) {
			while (size + count > samples.length)
				samples = Arrays.copyOf(samples, samples.length * 2);
			for (int i = 0; i < count; i++)
				samples[size++] = (short) value;
		}

		void slots(String bits) {
			for (char c : bits.toCharArray())
				level(c == '1' ? AMPLITUDE : -AMPLITUDE, SLOT);
		}

		short[] toArray() {
			return Arrays.copyOf(samples, size);
		}
	}

	/** What one AudioRecord hears, read as 16-bit little-endian PCM in real time. */
	private class Recording implements ShadowAudioRecord.AudioRecordSource {
		private final List<short[]> queue = new ArrayList<short[]>();
		private int pos;
		// The reader answers once the app's power tone, started 0.5 s after recording, is on: a
		// second of real time, however slowly the app reads.
		private final long answerAt = System.currentTimeMillis() + 1000;

		Recording() {
			queue.add(frame("IDTECH".getBytes()));
			queue.add(silence(0.5));
		}

		@Override
		public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
			try {
				Thread.sleep(size * 500L / RATE);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			for (int i = 0; i + 1 < size; i += 2) {
				short s = next();
				buf[offset + i] = (byte) s;
				buf[offset + i + 1] = (byte) (s >> 8);
			}
			return size;
		}

		private short next() {
			if (!plugged || System.currentTimeMillis() < answerAt)
				return 0;
			if (queue.isEmpty()) {
				synchronized (swipes) {
					if (swipes.isEmpty())
						return 0;
					queue.add(swipes.remove(0));
					queue.add(silence(0.5));
				}
			}
			short s = queue.get(0)[pos++];
			if (pos == queue.get(0).length) {
				queue.remove(0);
				pos = 0;
			}
			return s;
		}
	}
}
