package com.solralio.api;

import java.io.PrintWriter;

import android.content.Context;

/** SKELETON: members only, logic to come (issue 5). */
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

	public AudioReader(Context context) {}
	public AudioReader(Context context, boolean forceOpenMic) {}

	public void SetAudioMSRMessageDel(AudioMSRMessageDel del) {}
	public void setContext(Context context) {}
	public void setOpenMic(boolean open) {}
	public void setAutoRestart(boolean autoRestart) {}
	public void setTimeout(int seconds) {}
	public void AutoDetect(boolean auto) {}
	public void DetectReader() {}
	public void requestSwipe() {}
	public void cancelSwipe() {}
	public void StopThreads() {}
	public void playKeepAlive() {}
	public void eraseCardData() {}
	public void eraseKSN() {}
	public void setLogFile(PrintWriter log) {}
	public void disableSARPrefSaving(boolean disable) {}
	public void saveAudioFile(boolean save) {}
	public boolean setThreshold(double threshold) { return false; }
	public double getThreshold() { return 0; }
	public String deviceManufacture() { return null; }
	public String deviceModel() { return null; }
	public String deviceFirmware() { return null; }

	public void dataDetected() {}
	public void syncDetected() {}
	public void dataReceived(byte[] theData) {}
	public void messageReceived(String theMsg) {}
}
