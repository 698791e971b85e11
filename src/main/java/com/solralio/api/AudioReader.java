package com.solralio.api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

/**
 * The SolraLio secure audio reader (VR1/SAR) on the headset jack. It follows the headset plug through
 * HeadphoneCheck, records the microphone into AudioStreamMonitor while a reader may be plugged in,
 * decodes the frames the reader sends and reports each event to its AudioMSRMessageDel as the text
 * of an AudioMessage, on the main thread.
 *
 * The reader's audio: 16-bit mono PCM
 * at 8000 Hz, one sample a bit; a sample above the threshold (15000 unless set) is a 1, any other a
 * 0. A frame begins at its first loud sample and ends in more than 20 quiet samples, and the monitor
 * reports it only if it holds more than 50 ones. Each byte is a 1 (its start bit), then its 8 bits,
 * least significant first; the frame's bytes end where a start bit is missing.
 * A frame is a type byte and fields, each a length byte and that many bytes:
 *   'W' the wake-up answer of a plugged-in reader: PTID, KSN, battery (millivolts, high byte first),
 *       firmware (ASCII);
 *   'S' a swipe: KSN, masked PAN, first name, last name (ASCII), encoded track 2.
 * A frame that breaks off during a requested swipe is a swipe error.
 */
public class AudioReader implements AudioReaderListener {

	public interface AudioMSRMessageDel {
		void audioMSRMessageDel(String message);
	}

	public enum AudioMessage {
		WAKE_UP("WAKE UP"), SWIPE_DATA("SWIPE DATA"), SWIPE_READY("SWIPE READY"),
		CHECKING_FOR_READER("CHECKING FOR READER"), HEADPHONE_IN("HEADPHONE IN"), HEADPHONE_OUT("HEADPHONE OUT"),
		READER_DISCONNECTED("READER DISCONNECTED"), READER_CONNECTED("READER CONNECTED"), KEEP_ALIVE("KEEP ALIVE"),
		SHUT_DOWN("SHUT DOWN"), SWIPE_ERROR("SWIPE ERROR"), RECORDING_FINISHED("RECORDING FINISHED"),
		RECORDING_STARTED("RECORDING STARTED"), TIMEOUT_ERROR("TIMEOUT ERROR"), AUTO_DETECT_OFF("AUTO-DETECT OFF"),
		SWIPE_ABORTED("SWIPE ABORTED"), SWIPE_TRANSMIT_TIMEOUT("SWIPE TRANSMIT TIMEOUT"),
		SWIPE_TRANSMIT_DATA_ERROR("SWIPE TRANSMIT DATA ERROR"),
		WAITING_FOR_TRANSMISSION_SWIPE("WAITING FOR TRANSMISSION SWIPE"),
		RECEIVED_GATEWAY_RESPONSE("RECEIVED GATEWAY RESPONSE");

		private final String text;

		AudioMessage(String text) {
			this.text = text;
		}

		public String text() {
			return text;
		}
	}

	public boolean readerConnected;
	public boolean inRecording;
	public byte[] PTID_VR1;
	public byte[] KSN_VR1;
	public String PTID_VR1_String;
	public String KSN_VR1_String;
	public int BatteryVoltage_VR1;
	public String Firmware_VR1;
	public String MaskedPAN_VR1;
	public String CardholderFirstName_VR1;
	public String CardholderLastName_VR1;
	public byte[] EncodedTrack2_VR1;
	public String EncodedTrack2_VR1_String;

	private static final int RATE = 8000;

	private AudioMSRMessageDel _audioMSRMessageDel;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AudioStreamMonitor monitor = new AudioStreamMonitor(this);
	private final HeadphoneCheck headphone;
	private final MPDeviceMag device = new MPDeviceMag();
	private Context context;
	private volatile Thread recorder;
	private boolean headsetIn, openMic, autoDetect = true, autoRestart, swipeRequested, noPrefSaving, saveAudio;
	private int timeout = 30;
	private double threshold = 15000;

	private final Runnable swipeTimeout = new Runnable() {
		public void run() {
			synchronized (AudioReader.this) {
				if (swipeRequested) endSwipe(AudioMessage.TIMEOUT_ERROR);
			}
		}
	};

	public AudioReader(Context context) {
		this(context, false);
	}

	public AudioReader(Context context, boolean forceOpenMic) {
		headphone = new HeadphoneCheck(context);
		headphone.SetHeadphoneMessageDel(new HeadphoneCheck.HeadphoneMessageDel() {
			public void headphoneMessageDel(boolean status) {
				headset(status);
			}
		});
		if (context != null) setContext(context);
		setOpenMic(forceOpenMic);
	}

	public void SetAudioMSRMessageDel(AudioMSRMessageDel del) {
		_audioMSRMessageDel = del;
	}

	/** Follows the headset plug in the context's application and loads the saved threshold. */
	public void setContext(Context c) {
		if (context != null) context.unregisterReceiver(headphone);
		context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
		context.registerReceiver(headphone, headphone.commandFilter);
		threshold = prefs().getFloat("threshold", (float) threshold);
	}

	/** An open microphone records whether or not the headset is plugged in. */
	public void setOpenMic(boolean open) {
		openMic = open;
		if (open) startRecording();
		else if (!headsetIn) stopRecording();
	}

	/** With auto-restart a new swipe is requested whenever one ends. */
	public void setAutoRestart(boolean autoRestart) {
		this.autoRestart = autoRestart;
	}

	public void setTimeout(int seconds) {
		timeout = seconds;
	}

	/** Whether plugging in the headset starts listening for a reader. */
	public void AutoDetect(boolean auto) {
		autoDetect = auto;
	}

	/** Listens for the wake-up answer of a plugged-in reader. */
	public void DetectReader() {
		send(AudioMessage.CHECKING_FOR_READER);
		startRecording();
	}

	/** Waits for a swipe on the connected reader until the timeout. */
	public synchronized void requestSwipe() {
		if (!readerConnected) return;
		swipeRequested = true;
		handler.removeCallbacks(swipeTimeout);
		handler.postDelayed(swipeTimeout, timeout * 1000L);
		send(AudioMessage.SWIPE_READY);
	}

	public synchronized void cancelSwipe() {
		if (!swipeRequested) return;
		swipeRequested = false;
		handler.removeCallbacks(swipeTimeout);
		send(AudioMessage.SWIPE_ABORTED);
	}

	/** Stops recording and the swipe timer and stops following the headset. */
	public void StopThreads() {
		stopRecording();
		handler.removeCallbacks(swipeTimeout);
		if (context != null) context.unregisterReceiver(headphone);
		context = null;
	}

	/** The reader needs no tone from the phone: a connected reader is reported alive. */
	public void playKeepAlive() {
		if (readerConnected) send(AudioMessage.KEEP_ALIVE);
	}

	public synchronized void eraseCardData() {
		MaskedPAN_VR1 = null;
		CardholderFirstName_VR1 = null;
		CardholderLastName_VR1 = null;
		EncodedTrack2_VR1 = null;
		EncodedTrack2_VR1_String = null;
	}

	public synchronized void eraseKSN() {
		PTID_VR1 = null;
		KSN_VR1 = null;
		PTID_VR1_String = null;
		KSN_VR1_String = null;
		BatteryVoltage_VR1 = 0;
		Firmware_VR1 = null;
	}

	public void setLogFile(PrintWriter log) {
		headphone.setLogFile(log);
	}

	/** Stops setThreshold from saving the threshold in the preferences. */
	public void disableSARPrefSaving(boolean disable) {
		noPrefSaving = disable;
	}

	/** Saves the audio of each frame to external storage as raw PCM. */
	public void saveAudioFile(boolean save) {
		saveAudio = save;
	}

	/** The sample level above which the audio counts as a 1. */
	public boolean setThreshold(double threshold) {
		if (threshold <= 0 || threshold >= Short.MAX_VALUE) return false;
		this.threshold = threshold;
		if (context != null && !noPrefSaving) prefs().edit().putFloat("threshold", (float) threshold).commit();
		return true;
	}

	public double getThreshold() {
		return threshold;
	}

	public String deviceManufacture() {
		return device.getManufacture();
	}

	public String deviceModel() {
		return device.getModel();
	}

	public String deviceFirmware() {
		return device.getFirmware();
	}

	/** The monitor saw a frame end: its bits are read from the audio recorded since the last frame. */
	public void dataDetected() {
		byte[] pcm = monitor.outputStream().toByteArray();
		monitor.outputStream().reset();
		if (saveAudio) save(pcm);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int n = pcm.length / 2, i = 0;
		while (i < n && !isOne(pcm, i)) i++;
		for (; i + 9 <= n && isOne(pcm, i); i += 9) {
			int b = 0;
			for (int k = 0; k < 8; k++) {
				if (isOne(pcm, i + 1 + k)) b |= 1 << k;
			}
			frame.write(b);
		}
		dataReceived(frame.toByteArray());
	}

	/** Not used: a frame's first loud sample is its sync. */
	public void syncDetected() {}

	/** A frame: the reader's wake-up answer, or a swipe while one is requested. */
	public synchronized void dataReceived(byte[] theData) {
		int[] at = { 1 };
		try {
			if (theData[0] == 'W') {
				wakeUp(field(theData, at), field(theData, at), field(theData, at), field(theData, at));
			} else if (theData[0] == 'S' && swipeRequested) {
				swiped(field(theData, at), field(theData, at), field(theData, at), field(theData, at), field(theData, at));
			}
		} catch (IndexOutOfBoundsException e) {
			if (swipeRequested) endSwipe(AudioMessage.SWIPE_ERROR);
		}
	}

	/** Hands a message to the log and the delegate; send() calls it on the main thread. */
	public void messageReceived(String theMsg) {
		headphone.write("AudioReader", theMsg);
		if (_audioMSRMessageDel != null) _audioMSRMessageDel.audioMSRMessageDel(theMsg);
	}

	private void wakeUp(byte[] ptid, byte[] ksn, byte[] battery, byte[] firmware) {
		PTID_VR1 = ptid;
		PTID_VR1_String = XPI.ToHexString(ptid);
		KSN_VR1 = ksn;
		KSN_VR1_String = XPI.ToHexString(ksn);
		BatteryVoltage_VR1 = (battery[0] & 0xff) << 8 | battery[1] & 0xff;
		Firmware_VR1 = new String(firmware);
		send(AudioMessage.WAKE_UP);
		if (!readerConnected) {
			readerConnected = true;
			send(AudioMessage.READER_CONNECTED);
		}
	}

	private void swiped(byte[] ksn, byte[] maskedPAN, byte[] firstName, byte[] lastName, byte[] track2) {
		KSN_VR1 = ksn;
		KSN_VR1_String = XPI.ToHexString(ksn);
		MaskedPAN_VR1 = new String(maskedPAN);
		CardholderFirstName_VR1 = new String(firstName);
		CardholderLastName_VR1 = new String(lastName);
		EncodedTrack2_VR1 = track2;
		EncodedTrack2_VR1_String = XPI.ToHexString(track2);
		endSwipe(AudioMessage.SWIPE_DATA);
	}

	private synchronized void endSwipe(AudioMessage m) {
		swipeRequested = false;
		handler.removeCallbacks(swipeTimeout);
		send(m);
		if (autoRestart) requestSwipe();
	}

	private void headset(boolean in) {
		headsetIn = in;
		send(in ? AudioMessage.HEADPHONE_IN : AudioMessage.HEADPHONE_OUT);
		if (!in) disconnected();
		else if (autoDetect) DetectReader();
		else send(AudioMessage.AUTO_DETECT_OFF);
	}

	private synchronized void disconnected() {
		if (!openMic) stopRecording();
		swipeRequested = false;
		handler.removeCallbacks(swipeTimeout);
		if (readerConnected) {
			readerConnected = false;
			send(AudioMessage.READER_DISCONNECTED);
		}
	}

	private synchronized void startRecording() {
		if (recorder != null) return;
		recorder = new Thread() {
			public void run() {
				record(this);
			}
		};
		inRecording = true;
		recorder.start();
		send(AudioMessage.RECORDING_STARTED);
	}

	private synchronized void stopRecording() {
		if (recorder == null) return;
		recorder = null;
		inRecording = false;
		send(AudioMessage.RECORDING_FINISHED);
	}

	private void record(Thread me) {
		int size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		byte[] buf = new byte[size];
		mic.startRecording();
		while (recorder == me) {
			int n = mic.read(buf, 0, size);
			if (n > 0 && recorder == me) {
				monitor.write(buf, 0, n);
				// with no frame under way the audio so far holds nothing to decode
				if (!monitor.foundit) monitor.outputStream().reset();
			}
		}
		mic.stop();
		mic.release();
	}

	private boolean isOne(byte[] pcm, int i) {
		return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) > threshold;
	}

	private static byte[] field(byte[] frame, int[] at) {
		byte[] b = new byte[frame[at[0]] & 0xff];
		System.arraycopy(frame, at[0] + 1, b, 0, b.length);
		at[0] += 1 + b.length;
		return b;
	}

	private void send(final AudioMessage m) {
		handler.post(new Runnable() {
			public void run() {
				messageReceived(m.text());
			}
		});
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("SAR", Context.MODE_PRIVATE);
	}

	private void save(byte[] pcm) {
		try {
			FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "sar_" + System.currentTimeMillis() + ".pcm"));
			out.write(pcm);
			out.close();
		} catch (IOException e) {
			headphone.write("AudioReader", "audio not saved: " + e.getMessage());
		}
	}
}
