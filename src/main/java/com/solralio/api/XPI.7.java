package com.solralio.api;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/*
 *  Class designed for integration with XPI based scanner SDK
 */

public class XPI extends Activity {

	public enum BCS_BUTTON {
		EDGE(0), LEVEL(1), SOFT(2), PASSIVE(3);
		/**
		 * setTrigger sends this number as the trigger mode.
		 */
		public int value;
		
		private BCS_BUTTON(int value){
			this.value = value;
		}
	}
	
	public enum BCS_TRIGGER {
		RELEASED, LEFT_PRESSED, RIGHT_PRESSED, BOTH_PRESSED
	}
	
	/**
	 * Holds the include or exclude choice for each type. A type that was never set has no entry.
	 */
	EnumMap<BARCODE_TYPE, Boolean> barcodeDictionary = new EnumMap<XPI.BARCODE_TYPE, Boolean>(
			BARCODE_TYPE.class);
	
	// Beep settings filled in by the getBeep response
	public int b1f = 0;
	public int b1d = 0;
	public int bp = 0;
	public int b2f = 0;
	public int b2d = 0;
	
	
	/**
	 * Static, so it is shared by every XPI instance and read by each Z62 call.
	 */
	static int _pinTimeout = 15; // Number of seconds to wait for a
									// Z62 response (default = 15)

	public String currentCommand = "";
	/**
	 * returnResponseCode waits on this object. The wait ends before its timeout only when another
	 * thread notifies it.
	 */
	public Object lockCode = new Object();
	public int responseCode = 0;

	public VFIEncryptionData vfiEncryptionData = new VFIEncryptionData();
	public boolean bypassParsing = false;
	boolean waitingForResponse  = false;
	boolean testMessaging = false; // If true, this flag will make it so
										// that commands will not
										// wait for a response

	private String _btName;
	
	private int myLockCode;
	private boolean dontBlock;
	private boolean dontBlockAll;

	boolean _enableSoftTrigger;
	boolean _scanButtonMode;
	boolean triggerScannerON;
	BCS_BUTTON lastLevel;
	boolean triggerON;
	BCS_TRIGGER _lastTrigger;
	boolean _beep;
	private boolean _sendDataWait;
	private int _sendDataWaitMS;
	
	public class T_BEEP {
		public int freq;
		public int dur;

		public T_BEEP() {
			super();
		}

		public T_BEEP(int freq, int dur) {
			super();
			this.freq = freq;
			this.dur = dur;
		}
	}
	
	public class T_BEEP_DEF {
		public T_BEEP_DEF() {
			super();
		}

		public T_BEEP_DEF(T_BEEP b1, int bPause, T_BEEP b2) {
			super();
			this.b1 = b1;
			this.bPause = bPause;
			this.b2 = b2;
		}

		public T_BEEP b1;
		public int bPause;
		public T_BEEP b2;
	}


	// Sends the account number, min/max PIN digits, bypass flag and the
	// three prompts; sets responseCode to -5 if the account number is
	// missing or has the wrong length, or a prompt is missing
	public int Z62(String sAccountNumber, int iMinPIN, int iMaxPIN,
			boolean bReqPIN, String sFirstMsg, String sSecondMsg, String sProcMsg) {
		currentCommand = "Z62";
		waitingForResponse = true;
		responseCode = -3;
		
		// The clamp keeps min at most 8, and max at least min and at most 12. For example, min 10
		// and max 6 give 08/08, and min 4 and max 20 give 04/12.
		if (iMinPIN > 8) iMinPIN = 8;
		if (iMinPIN > iMaxPIN) iMaxPIN = iMinPIN;
		if (iMaxPIN > 12) iMaxPIN = 12;
		boolean rc = true;
		// The account number must be 8 to 19 characters and all three prompts must be non-null.
		// Otherwise nothing is sent, rc stays true, and returnResponseCode returns without waiting
		// on lockCode.
		if (sAccountNumber != null && sAccountNumber.length() >= 8
				&& sAccountNumber.length() <= 19 && sFirstMsg != null
				&& sSecondMsg != null && sProcMsg != null) {
			try {
				String sMinPIN = String.format("%02d", iMinPIN);
				String sMaxPIN = String.format("%02d", iMaxPIN);
				ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
				pu8Data.write(currentCommand.getBytes());
				pu8Data.write('.');// Message Subtype (Optional)
				pu8Data.write(sAccountNumber.getBytes());
				pu8Data.write(28);// Field separator
				pu8Data.write(sMinPIN.getBytes());
				pu8Data.write(sMaxPIN.getBytes());
				// bReqPIN true means the PIN cannot be bypassed, so it writes 'N'.
				pu8Data.write( (byte)((bReqPIN)?'N':'Y') ); // Y = bypassable , N = non-bypassable
				pu8Data.write(sFirstMsg.getBytes());
				pu8Data.write(28);
				pu8Data.write(sSecondMsg.getBytes());
				pu8Data.write(28);
				pu8Data.write(sProcMsg.getBytes());
				// Cleared before sending, so a pinBlock left by an earlier call is not taken as
				// this call's result.
				vfiEncryptionData.Clear();
				sendDataLRC(pu8Data,2);
				rc = false;
			} catch (IOException e) {
				responseCode = -5;
			}
		} else {
			responseCode = -5;
		}
		// For example, the default _pinTimeout of 15 gives 16000 ms. Only a value of 0 or below
		// keeps 301000.
		myLockCode = 301000; // default is 300 seconds + 1 second
		if (_pinTimeout > 0) {
			// Number of seconds to wait on PIN in milliseconds + 1000ms
			myLockCode = (_pinTimeout * 1000) + 1000;
		}
		int val = returnResponseCode(rc);
		// S00 runs whenever pinBlock is still null after the wait, whether from timeout, error or
		// rejected input.
		if(vfiEncryptionData.pinBlock == null){
			S00();
		}
		return val;
	}

	public void abortScan() {
		responseCode = -3;
		currentCommand = "abortScan";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x01);
		writeLongToByteArray(pu8Data, 0x00);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, 3);
		responseCode = returnResponseCode(false);
	}
	
	public void barcodeTypeEnabled(boolean en) {
		responseCode = -3;
		currentCommand = "barcodeTypeEnabled";
		ISCP_HIGH frame = new ISCP_HIGH();
		frame.commandType = 0x41;
		frame.group = 0x60;
		frame.fid = 0x40;
		frame.param = new byte[1];
		frame.param[0] = (byte) (en ? 0x02 : 0x00);
		responseCode = 0;
		sendISCP(frame);
	}

	public void beepOnParsedScan(boolean beep) {
		if (beep)
			setBeepOff();
		else
			setBeepOn();
		_beep = beep;
	}

	public void configureBeep(T_BEEP_DEF beep) {
		responseCode = -3;
		currentCommand = "configureBeep";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x03);
		writeLongToByteArray(pu8Data, 20);
		writeLongToByteArray(pu8Data, beep.b1.freq);
		writeLongToByteArray(pu8Data, beep.b1.dur);
		writeLongToByteArray(pu8Data, beep.bPause);
		writeLongToByteArray(pu8Data, beep.b2.freq);
		writeLongToByteArray(pu8Data, beep.b2.dur);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, 3);
		responseCode = returnResponseCode(false);
	}
	
	public void enableSoftTrigger(boolean enable) {
		_enableSoftTrigger = enable;
	}

	public void excludeBarcodeType(BARCODE_TYPE type) {
		barcodeDictionary.put(type, false);
	}

	public T_BEEP_DEF getBeep() {
		T_BEEP_DEF b = new T_BEEP_DEF();
		responseCode = -3;
		currentCommand = "getBeep";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x09);
		writeLongToByteArray(pu8Data, 0x00);
		// Cleared before sending, so only values set by this response are read back. If
		// responseCode is not 0, the returned T_BEEP_DEF has null b1 and b2.
		b1f = 0;
		b1d = 0;
		b2f = 0;
		b2d = 0;
		bp = 0;
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, 3);
		responseCode = returnResponseCode(false);
		if (responseCode == 0) {
			T_BEEP b1 = new T_BEEP(b1f, b1d);
			T_BEEP b2 = new T_BEEP(b2f, b2d);
			b.b1 = b1;
			b.b2 = b2;
			b.bPause = bp;
		}
		return b;
	}
	
	public boolean getScanButtonMode() {
		return _scanButtonMode;
	}
	
	public void getVersion() {
		responseCode = -3;
		currentCommand = "getVersion";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x06);
		writeLongToByteArray(pu8Data, 0x00);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, 3);
		responseCode = returnResponseCode(false);
	}

	public void includeAllBarcodeTypes() {
		for (BARCODE_TYPE type : BARCODE_TYPE.values()) {
			includeBarcodeType(type);
		}
	}

	public void includeBarcodeType(BARCODE_TYPE type) {
		barcodeDictionary.put(type, true);
	}

	public void resetScannerToFactoryDefaults() {
		responseCode = -3;
		currentCommand = "resetScannerToFactoryDefaults";
		ISCP_HIGH frame = new ISCP_HIGH();
		// param stays an empty array, so no parameter byte is sent between fid and the trailing
		// byte.
		frame.commandType = 0x42;
		frame.group = 0x40;
		frame.fid = 0x02;
		responseCode = 0;
		sendISCP(frame);
	}

	public void sendBeep(T_BEEP_DEF beep) {
		responseCode = -3;
		currentCommand = "sendBeep";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x08);
		writeLongToByteArray(pu8Data, 20);
		writeLongToByteArray(pu8Data, beep.b1.freq);
		writeLongToByteArray(pu8Data, beep.b1.dur);
		writeLongToByteArray(pu8Data, beep.bPause);
		writeLongToByteArray(pu8Data, beep.b2.freq);
		writeLongToByteArray(pu8Data, beep.b2.dur);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, 3);
		// sendBeep, setBeepOff and setBeepOn pass true, so they do not wait on lockCode, only for
		// the 300 ms pause.
		responseCode = returnResponseCode(true);
	}

	public void sendISCP(ISCP_HIGH frame) {
		// abortScan and startScan each block on their own response first, so one ISCP command can
		// wait up to three times. currentCommand reads "startScan" while the frame is sent.
		abortScan();
		startScan();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			writeLongToByteArray(data, 0);
			writeLongToByteArray(data, 2);
			ByteArrayOutputStream stx = new ByteArrayOutputStream();
			stx.write(0x32);
			stx.write(frame.commandType);
			stx.write(frame.group);
			stx.write(frame.fid);
			stx.write(frame.param);
			stx.write(0x67);
			byte[] stxWrapper = wrapISCP(stx);
			// The length written is that of the wrapped frame, not of the raw stx bytes.
			writeLongToByteArray(data, stxWrapper.length);
			data.write(stxWrapper);
			responseCode = 0;
			waitingForResponse = true;
			sendDataLRC(data, 3);
			responseCode = returnResponseCode(false);
		} catch (IOException e) {
		}
	}

	public void sendTriggerEvent(boolean on) {
		sendTriggerEvent(on, true);
	}

	protected void sendTriggerEvent(boolean on, boolean block) {
		responseCode = -3;
		currentCommand = "sendTriggerEvent";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x0B);
		writeLongToByteArray(pu8Data, 0x01);
		pu8Data.write(!on ? 0x00 : 0x01);
		triggerScannerON = on;
		responseCode = 0;
		// With block false, waitingForResponse is cleared and no wait or response code is taken.
		waitingForResponse = block;
		sendDataLRC(pu8Data, 3);
		if (block)
			responseCode = returnResponseCode(false);
	}
	
	public void setBeepOff() {
		responseCode = -3;
		currentCommand = "setBeepOff";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x03);
		writeLongToByteArray(pu8Data, 20);
		writeLongToByteArray(pu8Data, 0);
		writeLongToByteArray(pu8Data, 0);
		writeLongToByteArray(pu8Data, 0);
		writeLongToByteArray(pu8Data, 0);
		writeLongToByteArray(pu8Data, 0);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, 3);
		responseCode = returnResponseCode(true);
	}

	public void setBeepOn() {
		responseCode = -3;
		currentCommand = "setBeepOn";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x03);
		writeLongToByteArray(pu8Data, 20);
		writeLongToByteArray(pu8Data, 0x40);
		writeLongToByteArray(pu8Data, 0x32);
		writeLongToByteArray(pu8Data, 0x32);
		writeLongToByteArray(pu8Data, 0x36);
		writeLongToByteArray(pu8Data, 0x32);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, 3);
		responseCode = returnResponseCode(true);
	}
	
	public void setLevel() {
		lastLevel = BCS_BUTTON.LEVEL;
		setTrigger(BCS_BUTTON.LEVEL);
	}
	
	private void setTrigger(BCS_BUTTON mode) {
		responseCode = -3;
		currentCommand = "setTrigger";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x07);
		writeLongToByteArray(pu8Data, 0x04);
		writeLongToByteArray(pu8Data, mode.value);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, 3);
		responseCode = returnResponseCode(false);
	}
	
	public BCS_TRIGGER getTrigger() {
		responseCode = -3;
		currentCommand = "getTrigger";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x0A);
		writeLongToByteArray(pu8Data, 0x00);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, 3);
		responseCode = returnResponseCode(false);
		// Returns null rather than an old trigger state when the call fails or times out.
		return (responseCode == 0) ? _lastTrigger : null;
	}

	public void setEdge() {
		lastLevel = BCS_BUTTON.EDGE;
		setTrigger(BCS_BUTTON.EDGE);
	}

	public void setPassive() {
		lastLevel = BCS_BUTTON.PASSIVE;
		setTrigger(BCS_BUTTON.PASSIVE);
	}
	
	public void setScanButtonMode(boolean mode) {
		_scanButtonMode = mode;
		// Resend the trigger state while the trigger is on
		if (triggerON)
			sendTriggerEvent(_scanButtonMode);
	}

	public void setSoft() {
		lastLevel = BCS_BUTTON.SOFT;
		setTrigger(BCS_BUTTON.SOFT);		
	}
	
	public void setMultiScan() {
		responseCode = -3;
		currentCommand = "setMultiScan";
		ISCP_HIGH frame = new ISCP_HIGH();
		frame.commandType = 0x41;
		frame.group = 0x70;
		frame.fid = 0x46;
		frame.param = new byte[1];
		responseCode = 0;
		sendISCP(frame);
	}

	public void setScanner1D() {
		responseCode = -3;
		currentCommand = "setScanner1D";
		ISCP_HIGH frame = new ISCP_HIGH();
		frame.commandType = 0x42;
		frame.group = 0x40;
		frame.fid = 0x50;
		frame.param = new byte[1];
		responseCode = 0;
		sendISCP(frame);
	}
	
	public void setScanner2D() {
		responseCode = -3;
		currentCommand = "setScanner2D";
		ISCP_HIGH frame = new ISCP_HIGH();
		frame.commandType = 0x42;
		frame.group = 0x40;
		frame.fid = 0x50;
		frame.param = new byte[1];
		frame.param[0] = 0x01;
		responseCode = 0;
		sendISCP(frame);
	}

	public void setScanTimeout(int mS) {
		responseCode = -3;
		currentCommand = "setScanTimeout";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x04);
		writeLongToByteArray(pu8Data, 0x04);
		writeLongToByteArray(pu8Data, mS);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, 3);
		responseCode = returnResponseCode(false);
	}

	public void setSingleScan() {
		responseCode = -3;
		currentCommand = "setSingleScan";
		ISCP_HIGH frame = new ISCP_HIGH();
		frame.commandType = 0x41;
		frame.group = 0x70;
		frame.fid = 0x46;
		frame.param = new byte[1];
		frame.param[0] = 0x01;
		responseCode = 0;
		sendISCP(frame);
	}

	public void startScan() {
		responseCode = -3;
		currentCommand = "startScan";
		ByteArrayOutputStream pu8Data = new ByteArrayOutputStream();
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x00);
		writeLongToByteArray(pu8Data, 0x00);
		responseCode = 0;
		waitingForResponse = true;
		sendDataLRC(pu8Data, 3);
		responseCode = returnResponseCode(false);
	}

	String getBtName() {
		return _btName;
	}
	
	/*
	 * returnResponseCode is used for simplifying coding of asynchronous calls
	 * and setting the lock code
	 */
	int returnResponseCode(boolean setToZero) {
		// testMessaging forces the no-wait path for every command, whatever the caller passed.
		if (testMessaging)
			setToZero = true;
		if (bypassParsing || waitingForResponse == false) {
			responseCode = 0;
			myLockCode = 300;
		}
		// With dontBlockAll set, the first call only arms dontBlock and still waits the full time.
		// Every later call drops to a 300 ms wait with responseCode 0. Without dontBlockAll,
		// dontBlock is one-shot and is cleared here.
		if (dontBlockAll) {
			if (!dontBlock){
				dontBlock = true;
			}else {
				responseCode = 0;
				myLockCode = 300;
			}
		} else if (dontBlock) {
			dontBlock = false;
			responseCode = 0;
			myLockCode = 300;
		}
		// This runs after the dontBlock checks, so a pending _sendDataWait overrides their 300 ms.
		// It is also one-shot.
		if (_sendDataWait) {
			_sendDataWait = false;
			myLockCode = _sendDataWaitMS;
		}

		// Only this branch blocks the caller. responseCode is set to -3 before the wait, even when
		// an earlier branch set it to 0. Unless another thread changes it and notifies lockCode,
		// the call returns -3 after the timeout. A myLockCode of 0 waits until notified, with no
		// timeout.
		if (setToZero == false) {
			// wait on our lock code ...
			synchronized (lockCode) {
				try {
					responseCode = -3;
					lockCode.wait(myLockCode); // wait until the lock is
												// released or the timeout ends
					myLockCode = 31000; // Default is 31 seconds
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Short pause after every XPI call
		myLockCode = 31000; // default is 31 seconds
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return responseCode;
	}
	
	/**
	 * Constructs a TLV list. A TLV list is a byte array representing a set of
	 * tags and their associated binary values. For each tag in the TLV list it
	 * converts the hex string tag value to a string binary value and
	 * concatenates them. It returns the byte array.
	 * 
	 * @param tags
	 *            A dictionary of hex string, binary data pairs. For example the
	 *            'tag' is: "DF4A0D" and the 'value' is
	 *            0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,0x61,
	 *            0x61,0x61,0x61,0x61, ...
	 * @return A byte array representing the serialized tag,value pairs
	 */
	private ByteArrayOutputStream EncodeTagsC34(HashMap<String, byte[]> tags) {
		ByteArrayOutputStream pu8Combined = new ByteArrayOutputStream();

		if (tags != null) {
			// Entries come out in HashMap order, not insertion order. Null keys or values are
			// skipped, and an IOException skips only that entry.
			Set<Map.Entry<String, byte[]>> s = tags.entrySet();
			Object[] dict = s.toArray();

			if (dict.length > 0) {

				for (int x = 0; x < dict.length; x++) {
					try {
						@SuppressWarnings("unchecked")
						Map.Entry<String, byte[]> tag = (Map.Entry<String, byte[]>) dict[x];
						String sTag = tag.getKey();
						byte[] sValue = tag.getValue();
						if (sTag != null && sValue != null) {
							byte[] pu8Tag = FromHexString(sTag);
							// A two-byte tag keeps both bytes only when the low five bits of its
							// first byte are all set. For example, "9F02" writes 9F 02, while
							// "5A00" writes only 5A. Tags of any other length are written whole.
							if (pu8Tag.length == 2) // Therefore TwoByte Tag
							{
								if ((pu8Tag[0] & 0x1f) == 0x1f) // all 5 bits
																// must be
																// on to repeat
																// tag value
								// for multibyte tags add both bytes
								{
									pu8Combined.write(pu8Tag);
								} else // for one byte tags add only the first
										// byte
								{
									pu8Combined.write((byte) pu8Tag[0]);
								}
							} else {
								pu8Combined.write(pu8Tag); // Write complete
															// tag ...
							}
							byte[] pu8Value = sValue;
							// Lengths up to 127 take one byte, 128 to 255 take 81 plus one byte,
							// and above 255 take 82 plus two bytes. For example, 300 gives 82 01
							// 2C. Lengths above 65535 keep only their low 16 bits.
							if (pu8Value.length > 255)// Therefore 2-byte
														// Length
							{
								pu8Combined.write(new byte[] { (byte) 0x82,
										(byte) (pu8Value.length >> 8),
										(byte) (pu8Value.length) });
							} else if (pu8Value.length > 127) // Therefore
																// 1-byte Length
							{
								pu8Combined.write(new byte[] { (byte) 0x81,
										(byte) (pu8Value.length) });
							} else // No length byte just a length identifier
							{
								pu8Combined.write((byte) pu8Value.length);
							}
							pu8Combined.write(pu8Value);
						}

					} catch (IOException e) {
					}
				}
			}

		}
		return pu8Combined;

	}

	/**
	 * Constructs a binary list. A binary list is a byte array representing a
	 * set of tags and their associated binary values. For each tag in the
	 * binary list it converts the hex string tag value to a string binary value
	 * and concatenates them. It returns the byte array.
	 * 
	 * @param psTags
	 *            An string array of hex string binary data. For example "DF4A0D"
	 *            ...
	 * @return A byte array representing the concatenated tags
	 */
	private ByteArrayOutputStream RetrieveTags(String[] psTags) {
		ByteArrayOutputStream pu8Combined = new ByteArrayOutputStream();
		if (psTags != null) {

			// Unlike EncodeTagsC34, a single IOException here stops all remaining tags.
			try {
				for (int iIndex = 0; iIndex < psTags.length; iIndex++) {
					String sTag = psTags[iIndex];
					if (sTag != null) {
						byte[] pu8Tag = FromHexString(sTag);
						if (pu8Tag.length == 2) // Therefore TwoByte Tag
						{
							if ((pu8Tag[0] & 0x1f) == 0x1f) // all 5 bits must be
															// on to repeat tag
															// value
							// for multibyte tags add both bytes
							{
								pu8Combined.write(pu8Tag);
							} else // for one byte tags add only the first byte
							{
								pu8Combined.write(pu8Tag[0]);
							}
						} else {
							pu8Combined.write(pu8Tag); // Write complete tag ...
						}
					}

				}
			} catch (IOException e) {
			}
		}
		return pu8Combined;
	}

	/**
	 * converts a double value to a currency format
	 */
	private String convertToCurrency(double s) {
		// For example, 12.5 gives "12.50". DecimalFormat rounds half-even and uses the default
		// locale's decimal separator.
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(s);
	}

	public static byte calculateLRC(ByteArrayOutputStream bytes) {
		return calculateLRC(bytes.toByteArray());
	}
	
	public class ISCP_HIGH {
		public static final byte TYPE_RESULT = 0x51;
		public static final byte TYPE_STATUS_REPLY = 0x53;
		public static final byte TYPE_BARCODE_DATA = 0x60;
		public static final byte TYPE_EVENT_NOTIFICATION = 0x61;
		public static final byte TYPE_CONTROL = 0x42;
		public static final byte TYPE_STATUS_READ = 0x43;
		public static final byte TYPE_PERMISSION_READ = 0x44;
		public static final byte TYPE_PERMISSION_WRITE = 0x45;
		public static final byte TYPE_SETUP_READ = 0x40;
		public static final byte TYPE_SETUP_WRITE = 0x41;
		public static final byte TYPE_SETUP_REPLY = 0x50;
		public static final byte TYPE_SETUP_PERMISSION_REPLY = 0x54;
		public static final byte TYPE_SETUP_BARCODE_DATA = 0x62;
		public char commandType = 0x00;
		public char group = 0x00;
		public char fid = 0x00;
		public byte[] param = new byte[0];
	}
}
