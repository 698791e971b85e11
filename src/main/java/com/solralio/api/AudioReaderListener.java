package com.solralio.api;

/******************************************************
 * Interface to be implemented by clients who would
 * like to monitor the audio signal and be notified
 * about detected audio data, received data frames
 * and messages.
 *****************************************************/
public interface AudioReaderListener {

	/**
	 * Called by AudioStreamMonitor when a run of loud samples ends in sustained quiet; it calls
	 * nothing else here.
	 */
	public void dataDetected();  /* audio data has been detected */
	public void syncDetected();
	public void dataReceived(byte[] theData);   //data received i.e. a frame
	public void messageReceived(String theMsg);   //message received

}
