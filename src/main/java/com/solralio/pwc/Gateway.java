package com.solralio.pwc;

import android.content.Context;
import android.util.Log;

import com.solralio.api.AudioReader;

import java.util.Map;

/**
 * 
 * This is a class used for processing input audio data from the audio reader and
 * submitting transactions (authorizations, charges, refunds...) to a gateway.
 * 
 * This class captures audio using an android phone's microphone after the user 
 * swipes a payment card through the audio reader plugged into
 * the headphone jack of the android phone.  
*/

public class Gateway implements GatewayImpl.GatewayImplDel {
	
//gateway delegate
public static GatewayDel _gatewayDel;
public boolean useDDMS = false;
/**
 * Every public method forwards to this implementation and falls back to a default ("", null, false
 * or 0) while it is null. It is null after Close until setContext creates a new one.
 */
transient private GatewayImpl myGatewayImpl = null;

/** Provides the current version of the SDK. */
public static String sdkVersion = "1.0.131.007";


/** Provides the device's Byte Array Terminal ID(PTID) value. */
public byte[] PTID_VR1;
/** Provides the device's Byte Array Key Serial Number (KSN). */
public byte[] KSN_VR1;	

// swipe Data
/** Provides the device's Byte Array Credential. */
public byte[] EncodedTrack2;
/** Provides the credential string. */
public String EncodedTrack2_String;

/** Provides the device's String Terminal ID (PTID) value. */
public String PTID_VR1_String = "";
/** Provides the device's Key Serial Number (KSN) value as a String. */
public String KSN_VR1_String= "";
/** Provides the device's Battery Voltage value as an integer. */
public int BatteryVoltage_VR1;
/** Provides the device's Firmware value as an String. */
public String Firmware_VR1 = "";

//swipe Data
/** Device's MaskedPAN Number */
public String MaskedPAN_VR1 = "";
/** If available, the Credential Owner's First Name */
public String CardholderFirstName_VR1 = "";
/** If available, the Credential Owner's Last Name */
public String CardholderLastName_VR1 = "";

/** Receives Gateway SDK messages.
 *  @param message Message
 *  */
public interface GatewayDel {
	/**
	 * Called with the text of an AudioReader.AudioMessage, after Gateway has updated its public
	 * fields for that message.
	 */
	public void gatewayDel(String message);	
}

/**The constructor with no parameters.*/
public Gateway(){ myGatewayImpl=new GatewayImpl(); }

/**The constructor with one parameter. */
public Gateway(Context context){ 	myGatewayImpl=new GatewayImpl(context); }

/** The constructor with two parameters. */
public Gateway(Context context, boolean openMic) { 	myGatewayImpl=new GatewayImpl(context, openMic); }

/** Returns if device is in the process of recording an audio swipe.*/
public boolean inRecording(){ if(myGatewayImpl!=null) return myGatewayImpl.audioReader.inRecording; else return false; }


// Functions for accessing the AudioReader object:

/**Returns the device's manufacturer.*/
public String deviceManufacture(){
	if(myGatewayImpl!=null) return myGatewayImpl.deviceManufacture(); else return "";
}
/**Returns the device's model.*/
public String deviceModel(){
	if(myGatewayImpl!=null) return myGatewayImpl.deviceModel(); else return "";
}
/** Returns the device's firmware version.*/
public String deviceFirmware(){
	if(myGatewayImpl!=null) return myGatewayImpl.deviceFirmware(); else return "";
}
	

/** This sets whether or not the Gateway SDK should save the user's sound detection 
 * 	preference on the phone (for future phone operations). */
public void disableSARPrefSaving(boolean disable){
	if(myGatewayImpl!=null) myGatewayImpl.disableSARPrefSaving(disable);
}

/** This sets the user-defined threshold used in determining whether or not an 
 *  input from the phone's microphone is a swipe or just noise.<br><br>
 *  
 *  Note: use <b>getDetectionThreshold</b> to see the current setting.*/
public boolean setDetectionThreshold(double threshold){
	if(myGatewayImpl!=null) return myGatewayImpl.setSARThreshold(threshold);
	else return false;
}

/** Gets the current SAR threshold setting. */
public double getDetectionThreshold(){
	if(myGatewayImpl!=null) return myGatewayImpl.getSARThreshold();
	else return 0;
}

/** Declare which UI class will receive Gateway SDK messages.
 * @param gatewayDel class performing the delegation **/
public void SetGatewayDel(GatewayDel gatewayDel){ 
	// The delegate is static, so one registration serves every Gateway instance and the last call
	// wins.
	_gatewayDel = gatewayDel;
	// Registering this object routes the implementation's messages through gatewayImplDel, which
	// updates the public fields before passing each message on.
	if(myGatewayImpl!=null) myGatewayImpl.SetGatewayImplDel(this);
}

/** Sets whether the reader requests a new swipe whenever one ends. */
public void keepReaderActive(boolean active){
	if(myGatewayImpl!=null) myGatewayImpl.keepReaderActive(active);
}

public void playKeepAlive(){
	if(myGatewayImpl!=null) myGatewayImpl.audioReader.playKeepAlive();
}

/**Get AudioReader Object.*/
public AudioReader getAudioReader(){
	// Returns the implementation's own reader object, or null after Close.
	if(myGatewayImpl!=null) return myGatewayImpl.audioReader;
	else return null;
}
	

/**Deletes the card data, the Byte Array Credential and the String Credential.
 * 
 *<p>
  <b>myGateway.eraseCardData();</b>
 *</p>*/

public void eraseCardData(){ 
	// Nothing is cleared without an implementation, so after Close the card fields keep their last
	// values.
	if(myGatewayImpl!=null) {
		myGatewayImpl.eraseCardData();

		MaskedPAN_VR1 = "";
		CardholderFirstName_VR1 = "";
		CardholderLastName_VR1 = "";
	
		EncodedTrack2 = null;
		EncodedTrack2_String = "";
		// The key serial number is cleared with the card data because SWIPE_DATA sets it again
		// with each swipe. PTID, battery voltage and firmware stay until eraseKSN.
		KSN_VR1 = null;
		KSN_VR1_String = "";
	}
}

/**  This deletes the reader's identification data (PTID, KSN, battery voltage, firmware) in the Gateway SDK. */
public void eraseKSN(){ 
	// Clears the reader identity taken over on WAKE_UP. It is also called when the reader
	// disconnects.
	if(myGatewayImpl!=null) {
		myGatewayImpl.eraseKSN();

	PTID_VR1 = null;
	KSN_VR1 = null;
	PTID_VR1_String = "";
	KSN_VR1_String = "";
	BatteryVoltage_VR1 = 0;
	Firmware_VR1 = "";
	}
}

/** Returns decrypted values.<br><br>The return value should be used as follows:
 * <br><br>
 * DecryptedCredentials creds = myGateway.getDecryptedCredentials("myApiKey");
**/
public DecryptedCredentials getDecryptedCredentials(String sdkKey) throws Exception {
	if(myGatewayImpl ==null)
		return null;
	
	// Exceptions from the implementation reach the caller here, while decryptCredentials below
	// declares none.
	return myGatewayImpl.getDecryptedCredentials(sdkKey);
}


public DecryptedCredentials decryptCredentials(String sdkKey){
	if(myGatewayImpl ==null)
		return null;
	return myGatewayImpl.decryptCredentials(sdkKey);
	
}

/** This is an internal method implemented to allow communication between the audio reader and the Gateway UI Class. */
@Override
public void gatewayImplDel(String message) {
	// Logging follows the static flag of GatewayImpl, not the useDDMS field of this object.
	if(GatewayImpl.useDDMS) Log.i("GATEWAY: ",  "gatewayImplDel = " + message);
	
	// Each branch copies the state tied to one message before the message is forwarded, so the
	// delegate reads up-to-date fields when it is called.
	if(message.equals(AudioReader.AudioMessage.WAKE_UP.text()))
	{	
		// On WAKE_UP the reader identity is taken over: terminal ID, key serial number, battery
		// voltage and firmware.
		this.PTID_VR1 = myGatewayImpl.PTID_VR1;
		this.KSN_VR1 = myGatewayImpl.KSN_VR1;
		this.PTID_VR1_String = myGatewayImpl.PTID_VR1_String;
		this.KSN_VR1_String = myGatewayImpl.KSN_VR1_String;
		this.BatteryVoltage_VR1 = myGatewayImpl.BatteryVoltage_VR1;
		this.Firmware_VR1 = myGatewayImpl.Firmware_VR1;
	}
	
	else if(message.equals(AudioReader.AudioMessage.SWIPE_DATA.text()))	// when swiping card
	{
		// A swipe refreshes the key serial number along with the masked PAN, cardholder name and
		// encoded track data. PTID, battery voltage and firmware are left as set on WAKE_UP.
		this.KSN_VR1 = myGatewayImpl.KSN_VR1;
		this.MaskedPAN_VR1 = myGatewayImpl.MaskedPAN_VR1;

		this.KSN_VR1_String = myGatewayImpl.KSN_VR1_String;
		
		this.CardholderFirstName_VR1 = myGatewayImpl.CardholderFirstName_VR1;
		this.CardholderLastName_VR1 = myGatewayImpl.CardholderLastName_VR1;
	
		this.EncodedTrack2 = myGatewayImpl.EncodedTrack2_VR1;
		this.EncodedTrack2_String = myGatewayImpl.EncodedTrack2_VR1_String;	
	}
	
	else if (	message.equals(AudioReader.AudioMessage.CHECKING_FOR_READER.text()) ||
				message.equals(AudioReader.AudioMessage.HEADPHONE_IN.text()) ||
				message.equals(AudioReader.AudioMessage.HEADPHONE_OUT.text())) 
	{
		// only forwarded to the delegate
	}

	else if (message.equals(AudioReader.AudioMessage.READER_DISCONNECTED.text()))
	{
		// Disconnecting drops the reader identity and key serial number but leaves the last card
		// data in place.
		this.eraseKSN();
	}

	else if (	message.equals(AudioReader.AudioMessage.READER_CONNECTED.text()) ||
				message.equals(AudioReader.AudioMessage.KEEP_ALIVE.text()) ||
				message.equals(AudioReader.AudioMessage.SHUT_DOWN.text()) ||
				message.equals(AudioReader.AudioMessage.SWIPE_ERROR.text()) ||
				message.equals(AudioReader.AudioMessage.RECORDING_FINISHED.text()) ||
				message.equals(AudioReader.AudioMessage.RECORDING_STARTED.text()) ||
				message.equals(AudioReader.AudioMessage.TIMEOUT_ERROR.text()) ||
				message.equals(AudioReader.AudioMessage.AUTO_DETECT_OFF.text()) ||
				message.equals(AudioReader.AudioMessage.SWIPE_ABORTED.text()) ||
				message.equals(AudioReader.AudioMessage.SWIPE_TRANSMIT_TIMEOUT.text()) ||
				message.equals(AudioReader.AudioMessage.SWIPE_TRANSMIT_DATA_ERROR.text()) ||
				message.equals(AudioReader.AudioMessage.WAITING_FOR_TRANSMISSION_SWIPE.text()) ||
				message.equals(AudioReader.AudioMessage.RECEIVED_GATEWAY_RESPONSE.text()))
	{
	}

	// Every message, including those matched by no branch, is forwarded to the delegate, so
	// SetGatewayDel must have been called before any message arrives.
	sendGatewayMessage(message);
}


public void setOpenMic(boolean openMic) {
	if(myGatewayImpl!=null) myGatewayImpl.setOpenMic(openMic);
}

/**
 * Sets the context used by the Gateway SDK, creating the underlying implementation if there is none yet.
*/
public void setContext(Context context){
	// This is the only way to get a working implementation back after Close.
	if(myGatewayImpl==null) myGatewayImpl = new GatewayImpl(context);
	else myGatewayImpl.setContext(context);
}

/** Submits a transaction and returns the response information in a Map data type. */
public Map<String, String> submitTransaction(Map<String, String> processingInformation, String sdkKey){
	if(myGatewayImpl!=null) return myGatewayImpl.submitTransaction(processingInformation, sdkKey);
	else return null;
}

/** Returns a Java Map with the data of the last gateway response. 
 * It can be read like this:
 * <br><br>
 * Map&lt;String,String&gt; myDictionary = null;
 * <br><br>
 * myDictionary = dictResponse();
 * */
public Map<String, String> dictResponse(){
	if(myGatewayImpl!=null) return myGatewayImpl.dictResponse();
	else return null;
}

/** Returns the payload from the Gateway as a String (the resulting data from a transaction). */
public String XMLResponse(){
	if(myGatewayImpl!=null) return myGatewayImpl.XMLResponse();
	else return null;
}

/** Closes the existing Gateway object and cleans up its resources.<br><br>
 * Note: run Close() if user is finished with the payment app.
**/
public void Close()
{ 
	if(myGatewayImpl!=null) {
		myGatewayImpl.Close();
		// Dropping the reference makes every later call return its default until setContext is
		// called.
		myGatewayImpl= null;
	}
}


/** On the log that is created by <b>enableLogging</b>, you can write important application information. */
public void writeToLog(String className, String theLogText){
	if(myGatewayImpl!=null) myGatewayImpl.write(className,theLogText);
}

public void saveAudioFileToSD(boolean willSave){
	if(myGatewayImpl!=null) myGatewayImpl.saveAudioFileToSD(willSave);
}

/** Enables logging. */
public void enableLogging(){
	if(myGatewayImpl!=null) myGatewayImpl.enableLogging();
}

/** Stop current logging activity. */
public void stopLogging(){
	if(myGatewayImpl!=null) myGatewayImpl.stopLogging();
}

/** Get the supported payment types for a user.
*/
public Map<String, Boolean> getAllowedTransactions(String sdkKey){
	if(myGatewayImpl!=null) return myGatewayImpl.getAllowedTransactions(sdkKey);
	else return null;
}

/** Returns the device key. */
public String getDeviceKey(String sdkKey){
	if(myGatewayImpl!=null) return myGatewayImpl.getDeviceKey(sdkKey);
	else return null;
}

/** Returns the device's serial number. */
public String getDeviceSerialNumber(String sdkKey){
	if(myGatewayImpl!=null) return myGatewayImpl.getDeviceSerialNumber(sdkKey);
	else return null;
}

/** Returns the clientID. */
public String getClientID(String sdkKey){
	if(myGatewayImpl!=null) return myGatewayImpl.getClientID(sdkKey);
	else return null;
}

/** Returns the custom IP. */
public String getCustomIP(String sdkKey){
	if(myGatewayImpl!=null) return myGatewayImpl.getCustomIP(sdkKey);
	else return null;
}

/** Returns the Host Address. */
public String getHostAddress(String sdkKey){
	if(myGatewayImpl!=null) return myGatewayImpl.getHostAddress(sdkKey);
	else return null;
}

/** 
 * Validates Card Type.
 * @param acct Account number yielding a specific type of card.
 */
public GatewayImpl.CARD_TYPE getValidatedCardType(String acct){
	if(myGatewayImpl!=null) return myGatewayImpl.validateCardType(acct);
	else return null;
}

/** 
 * Validates Card Type and returns its name.
 * @param acct The account number yielding a specific type of card.
 */
public String validateCardType(String acct){
	if(myGatewayImpl!=null) return myGatewayImpl.validateCardType(acct).text();
	else return null;
}

/** Registers an account, given the required account information, and returns the response.
 * @param clientID The client ID
 * @param userID The user ID
 * @param password The password
 * @param serialNumber The device serial number
 * @param gateway The gateway
 * @param customIP The custom IP
 */
public String registerAccount(String clientID, String userID, String password, String serialNumber, String gateway, String customIP){
	if(myGatewayImpl!=null) return myGatewayImpl.registerAccount(clientID, userID, password, serialNumber, gateway, customIP);
	else return null;
}

/** Submits composed XML and returns the server's response using the specified sdkKey.
 * @param theXML String containing properly marked up XML to be submitted
 * @return <p>Returns Server Response Message</p>
 */
public String submitXML(String theXML, String sdkKey){
	if(myGatewayImpl!=null) return myGatewayImpl.submitXML(theXML, sdkKey);
	else return null;
}

/**
 * Creates a Base64 String of an inputted JPEG image.
*/
public String convertImageBase64Jpeg(byte[] theImage){
	if(myGatewayImpl!=null) return myGatewayImpl.convertImageBase64Jpeg(theImage);
	else return null;
}

/**
 * Re-syncs account assuming apiKey is known.
 */
public String resyncAccount(String apiKey){
	if(myGatewayImpl!=null) return myGatewayImpl.resyncAccount(apiKey);
	else return null;
}

/** Registers a multi-user account, given the required account information, and returns the response.
 */
public String registerAccountMultiUser(String clientID, String userID, String password, String serialNumber, String gateway, String customIP){
	if(myGatewayImpl!=null) return myGatewayImpl.registerAccountMultiUser(clientID, userID, password, serialNumber, gateway, customIP);
	else return null;
}


/**
 * Sets Reader to RequestSwipe Mode
 */
public void requestSwipe(){
	// Swipes are requested only while the reader reports a connection; otherwise the call does
	// nothing.
	if(myGatewayImpl!=null && myGatewayImpl.audioReader.readerConnected){
		
		// erases previous Card Data:
		eraseCardData();
		// The card fields were cleared first, so nothing left in them can be taken for the new
		// swipe, whose data arrives later as SWIPE_DATA.
		myGatewayImpl.requestSwipe();
	}

}

/** Checks to see if reader is in connected mode
 */
public boolean readerConnected(){
	if(myGatewayImpl!=null) return myGatewayImpl.audioReader.readerConnected;
	return false;
}

/** Cancel Pending Swipe in middle of waiting
 */
public void cancelSwipe(){
	// Like requestSwipe, this is ignored while no reader is connected.
	if(myGatewayImpl!=null && myGatewayImpl.audioReader.readerConnected)
		myGatewayImpl.cancelSwipe();
	
}
	
public void setTimeout(int seconds){
	if(myGatewayImpl!=null) { 
		myGatewayImpl.setTimeout(seconds);
	}
}

/** This method is called to change the setting for auto-detection of an audio reader being plugged into a phone. (Note that the detection threshold has its own setter/getter functions.)
 * @param detect The auto-detection setting.
 */
public void detectAudioMSRUponInsertion(boolean detect){
	if(myGatewayImpl!=null) myGatewayImpl.detectAudioMSRUponInsertion(detect);
}

/** Starts detection of the audio reader. */
public void detectReader(){
	if(myGatewayImpl!=null) myGatewayImpl.detectReader();
}

/**
 * This static method sends Gateway Delegate messages.
 * @param theGatewayMessage message
 */
private static void sendGatewayMessage(String theGatewayMessage) {
	// Static, so it reaches the one delegate shared by all instances.
	if(GatewayImpl.useDDMS) Log.i("Gateway: ", "Sending Message "+ theGatewayMessage);
	_gatewayDel.gatewayDel(theGatewayMessage);
}

}
