/*
 * Pairs the bytes written into it as little-endian 16-bit audio samples and watches for a burst of
 * loud samples followed by quiet, then calls the listener's dataDetected. Each written byte is
 * also copied into a separate stream, returned by outputStream(); the overridden writes do not
 * fill the inherited buffer. The pairing and detection state is kept across write calls.
 */
package com.solralio.api;

import java.io.ByteArrayOutputStream;

public class AudioStreamMonitor extends ByteArrayOutputStream{

	private StringBuffer sb;
	private boolean haveLowByte;
	private int lowByte;
	boolean foundit = false;
	int counter = 0;
	int lowCounter = 0;
	private ByteArrayOutputStream _outputStream = new ByteArrayOutputStream();
	private boolean closed;
	private int pos;
	private AudioReaderListener _al;

	public AudioStreamMonitor(AudioReaderListener al) {
		super();
		this._al = al;
		this.closed = false;
		pos = 0;
	}

	@SuppressWarnings("unused")
	public void write(byte b[], int off, int len) {
		if(closed)
			return;
		for (int i = off; i < off + len; i++) {
			assemble(b[i]);
		}
	}

	public void write(int b) {
		if(closed)
			return;

		assemble(b);
	}

	public ByteArrayOutputStream outputStream() {
		return _outputStream;
	}

	private void assemble(int b){
		_outputStream.write(b);
		// Bytes alternate between low and high, so a sample is only formed on every second byte.
		if ( haveLowByte) {
			// Low byte is the stored lowByte and high byte is b; the short cast keeps 16 bits,
			// so 0x10 then 0x40 gives 0x4010 = 16400, above 15000.
			short s = (short)( ( lowByte & 0xff ) | ( ( ( b ) << 8 ) ) );
			haveLowByte = false;
// Warning 	based on short value maximum 32767 and minimum -32768
			if (!foundit){
				// A sample above 15000 opens a burst and counts as its first loud sample.
				if ( s > 15000) {
					foundit = true;
					System.out.println("++++++++++++++++++++++FOUND HIGH BYTE - " + String.valueOf(pos));
					counter++;
				}
			}else{
				if (s > 15000){
					counter++;
				}
				// lowCounter counts consecutive samples within ±1000; any other sample resets it.
				if ( s < 1000 && s > -1000){
					lowCounter++;
				}else{
					lowCounter = 0;
				}

				// Needs at least 51 loud samples and then 21 quiet samples in a row; firing resets
				// the state.
				if ( lowCounter > 20 && counter > 50) {
					System.out.println("++++++++++++++++++++++DATA FINISHED:  HIGHER COUNTER - "  + String.valueOf(counter));
					foundit = false;
					counter = 0;
					lowCounter = 0;
					_al.dataDetected();
				}
			}
			// pos counts samples, not bytes.
			pos++;
		} else {
			haveLowByte = true;
			lowByte = b;
		}
	}

}//of class
