package com.solralio.audioreader.uniMag;

/**
 * The reader's events to the app. Failure codes and grant types are listed where the reader
 * raises them (uniMagReaderImpl, UniMagConfigHelper).
 */
public interface uniMagReaderMsg {
	void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);
	void onReceiveMsgConnected();
	void onReceiveMsgToSwipeCard();
	void onReceiveMsgToConnect();
	void onReceiveMsgDisconnected();
	void onReceiveMsgTimeout(String strTimeoutMsg);
	void onReceiveMsgSDCardDFailed(String strSDCardFailed);
	void onReceiveMsgFailureInfo(int index, String strMessage);
	boolean getUserGrant(int type, String strMessage);
}
