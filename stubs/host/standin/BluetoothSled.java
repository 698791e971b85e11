package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowBuild;

/**
 * Stand-in for the Bluetooth sled (card reader with PIN pad) that com.solralio.api.XPI drives
 * through BluetoothChatService. It is a device bonded to the phone under the name XPI looks for,
 * through Robolectric's Bluetooth shadows, and answers on the socket's streams as the sled does:
 * it ACKs each frame of the host, answers the MSR commands Q40, Q41 and Q42, and sends a card
 * swipe built from the track data a test gives, framed as XPI frames (channel 2, STX payload ETX
 * LRC, '=' doubled): "81." track 2, and with dual track (Q42) "80." track 1 before it, split by FS.
 * Other commands get the ACK only.
 */
public class BluetoothSled {

	private final InputStream fromHost;
	private final OutputStream toHost;
	private final Thread thread;
	private volatile int tracks; // 0 MSR off, 1 track 2, 2 tracks 1 and 2
	private volatile int naks;

	/** Bonds a sled with this name (e.g. "VFI-PWM 01") to the phone; the app connects on its own. */
	public static BluetoothSled pair(String name) throws IOException {
		// XPI looks for bonded devices only on a real handset, not under the maker "unknown"
		ShadowBuild.setManufacturer("handset");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:06:66:00:00:01");
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// the socket the app will get for this device
		ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		return new BluetoothSled(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
	}

	private BluetoothSled(InputStream fromHost, OutputStream toHost) {
		this.fromHost = fromHost;
		this.toHost = toHost;
		thread = new Thread(this::serve, "BluetoothSled");
		thread.start();
	}

	/** True once the host has turned the card reader on. */
	public boolean msrOn() {
		return tracks > 0;
	}

	/** NAKs the host has sent. */
	public int naks() {
		return naks;
	}

	/** Swipes a card; false (nothing sent) while the host has the card reader off. */
	public boolean swipe(String track1, String track2) throws IOException {
		return swipe(track1, track2, false);
	}

	/** The same swipe with its LRC spoilt. */
	public boolean swipeWithWrongLrc(String track1, String track2) throws IOException {
		return swipe(track1, track2, true);
	}

	/** Drops the Bluetooth link. */
	public void disconnect() throws IOException {
		toHost.close();
		thread.interrupt();
	}

	/** Runs the main looper until done holds, for up to 5 seconds; returns done. */
	public static boolean waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			pause(20);
		}
	}

	private boolean swipe(String track1, String track2, boolean wrongLrc) throws IOException {
		if (tracks == 0)
			return false;
		String data = "81." + track2;
		if (tracks == 2 && track1 != null)
			data = "80." + track1 + "\u001c" + data;
		send(data, wrongLrc);
		return true;
	}

	private void serve() {
		ByteArrayOutputStream frame = null;
		boolean escape = false, etx = false;
		try {
			int b;
			while ((b = fromHost.read()) >= 0) {
				if (escape) {
					escape = false;
					if (b == 'o')
						fromHost.read(); // "=oN" opens channel N
					if (b != '=')
						continue; // "=N" selects channel N
				} else if (b == '=') {
					escape = true;
					continue;
				}
				if (frame == null) {
					if (b == 2)
						frame = new ByteArrayOutputStream();
					else if (b == 0x15)
						naks++;
				} else if (etx) {
					command(frame.toString());
					frame = null;
					etx = false;
				} else if (b == 3) {
					etx = true;
				} else {
					frame.write(b);
				}
			}
		} catch (IOException e) {
			// link dropped
		}
	}

	private void command(String payload) throws IOException {
		pause(50); // the sled's answer time
		write(new byte[] { 6 });
		if (payload.equals("Q40"))
			tracks = 1;
		else if (payload.equals("Q41"))
			tracks = 0;
		else if (payload.equals("Q42"))
			tracks = 2;
		else
			return;
		pause(100);
		send(payload, false);
	}

	private void send(String payload, boolean wrongLrc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('=');
		out.write('2');
		out.write(2);
		int lrc = 3;
		for (byte c : payload.getBytes()) {
			out.write(c);
			if (c == '=')
				out.write(c);
			lrc ^= c;
		}
		out.write(3);
		if (wrongLrc)
			lrc ^= 0x55;
		out.write(lrc);
		if (lrc == '=')
			out.write(lrc);
		write(out.toByteArray());
	}

	private synchronized void write(byte[] bytes) throws IOException {
		toHost.write(bytes);
		toHost.flush();
	}

	private static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
