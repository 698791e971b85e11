/*
 * Connects an audio-jack card reader (AudioReader) to a payment gateway that takes XML over HTTPS
 * POST. Registration posts a setup request and packs the returned fields into a '~'-separated
 * string encrypted with SimpleCrypto; every later request decrypts that credentials string and
 * each getter takes one field by index. Reader events arrive in audioMSRMessageDel, which copies
 * reader values into the public fields and forwards each message to the static delegate.
 * submitTransaction with an empty TRACK_DATA parks the request, and the next swipe resubmits it.
 * Responses go into the static lastXML and valueDict, so every instance shares them through
 * XMLResponse and dictResponse.
 */
package com.solralio.pwc;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.util.Log;

import com.solralio.api.AudioReader;
import com.solralio.data.RegistrationResponseData;
import com.solralio.xml.XMLRegistrationDataParser;
import com.solralio.xml.XMLResponseParser;
import com.solralio.xml.XMLTransactionDataParser;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.InputSource;

/**
 * Implements the reader's message callback so that SetGatewayImplDel can register this object with
 * the reader, which makes reader messages pass through audioMSRMessageDel before they reach the
 * delegate.
 */
public class GatewayImpl implements AudioReader.AudioMSRMessageDel {
	/**
	 * Set only while a transaction waits for a swipe; audioMSRMessageDel clears it before it
	 * resubmits, so one swipe resubmits at most once.
	 */
	private boolean _sendSwipe;
	/**
	 * Holds the caller's pending map by reference; a copy is made only when the swipe arrives, so
	 * later changes to the caller's map still affect the resubmission.
	 */
	private Map<String, String> _transactionMap;
	private String _credentials;
	
	/**
	 * Changed only by the READER_CONNECTED and READER_DISCONNECTED messages; submitTransaction
	 * refuses to wait for a swipe while it is false.
	 */
	public boolean isConnected_VR1 = false;
	/**
	 * This field and the ones after it are copies of reader values taken on WAKE_UP or SWIPE_DATA
	 * messages; submitTransaction itself reads the reader's fields directly, not these copies.
	 */
	public String Firmware_VR1;
	public String CardholderFirstName_VR1;
	public String CardholderLastName_VR1;
	public String KSN_VR1_String;
	public String EncodedTrack2_VR1_String;
	public byte[] PTID_VR1;
	public byte[] KSN_VR1;
	public String PTID_VR1_String;
	public int BatteryVoltage_VR1;
	public String MaskedPAN_VR1;
	public byte[] EncodedTrack2_VR1;
	
	private Context mContext;
	//--------
	// optional flag to display debug statements using ecplise's DDMS [true = yes]; [false = no]
	public static boolean useDDMS = false;
	/**
	 * Written to the log when the object starts.
	 */
	private String buildTag = "Build13";
	/**
	 * Every name here becomes a key in the map from getAllowedTransactions and starts as false
	 * there.
	 */
	public enum TRAN_TYPE { VISA, MC, AMEX, DISC, CBLN, JAL, JCB, ENRT, DCCB, SWCH, ADD_TIP, BALANCE, COMMERCIAL, COMPLETION, CREDIT, POST_AUTH, PRE_AUTH, RESET_TIP, SALE, SIGNATURE, VOICE_AUTH, VOID}
	/**
	 * text() gives the constant's name, except for the two constants built with an explicit label
	 * that contains a space.
	 */
	public enum CARD_TYPE 
				{ 
					VISA, 
					DINER, 
					AMEX, 
					ENROUTE, 
					JCB, 
					DISCOVER, 
					MASTERCARD, 
					NOT_RECOGNIZED("NOT RECOGNIZED"), 
					NOT_VALID("NOT VALID");
					private String text;
					CARD_TYPE() 
					{
			            this.text = this.name();
			        }
					CARD_TYPE(String text) 
					{
			            this.text = text;
			        }
					
					 public String text() 
					 { return text; }
				}
	/**
	 * Pairs the gateway nickname stored in the credentials with its URI; PROD also has a second
	 * URI that is tried when the first one does not answer.
	 */
	public enum GATEWAY_NICKNAME 
				{ 
					DEMO_GATEWAY("DEMO","https://demo.gateway.example/api/rh.aspx"), 
					PROD_GATEWAY("PROD","https://gateway2.example/api/rh.aspx", "https://gateway.example/api/rh.aspx");
					
					private String text;
					private String uri;
					private String secondaryURI;
					/**
					 * This constructor leaves secondaryURI null, so DEMO_GATEWAY.secondaryURI()
					 * returns null.
					 */
					GATEWAY_NICKNAME(String text, String uri) 
					{
			            this.text = text;
			            this.uri = uri;
			        }
					
					GATEWAY_NICKNAME(String text, String uri, String secondaryURI) 
					{
			            this.text = text;
			            this.uri = uri;
			            this.secondaryURI = secondaryURI;
			        }
		
					 public String text() 
					 { 
						 return text; 
					 }
			         public String uri() 
			         { 
			        	return uri; 
			         }
			         public String secondaryURI() 
			         { 
			        	return secondaryURI; 
			         }
				}
	
	/**
	 * Set by register just before its post so that DoHttpPostResponse stores an empty lastXML
	 * instead of the registration reply; DoHttpPostResponse resets it after a response has been
	 * read.
	 */
	private static Boolean isReg = false;
	/**
	 * Static, so the most recent SetGatewayImplDel call on any instance decides who receives
	 * messages from all instances.
	 */
	public static GatewayImplDel _gatewayImplDel;
	public static AudioReader.AudioMSRMessageDel _audioMSRMessageDel;
	/**
	 * Raw text of the last non-registration response, shared by all instances.
	 */
	private static String lastXML = "";
	/**
	 * Cleared at the start of submitXML and submitTransaction and replaced by the parsed map after
	 * a successful, non-empty reply. Callers get this map object itself, so the next request
	 * clears what they hold.
	 */
	private static Map<String, String> valueDict = new HashMap<String, String>();
	private PrintWriter outFile = null;
	private MyLocationManager mMyLocationManager;
	/**
	 * Sent as DEVTYPE in every request and copied into DecryptedCredentials.
	 */
	private String devType = "IPHONE";
	public AudioReader audioReader;
	
	/**
	 * Without a context no location manager is started, so requests carry no GPS tags until
	 * setContext is called.
	 */
	public GatewayImpl()
	{
		this.initGatewayImpl(null, false);
	}
	
	// An Android context enables the location service
	public GatewayImpl(Context c)
	{
		this.initGatewayImpl(c, false);
	}
	
	/**
	 * forceOpenMic is passed straight to the AudioReader constructor.
	 */
	public GatewayImpl(Context c, boolean forceOpenMic)
	{
		this.initGatewayImpl(c, forceOpenMic);
	}
	
	private void initGatewayImpl(Context context, boolean forceOpenMic)
	{
		mContext = context;
		// outFile is still null here, so this line reaches logcat only when useDDMS is already
		// true.
		write("VCMF: ", "STARTING VCMF = " + this.buildTag);
		
        if (audioReader != null)
        {
        	audioReader.cancelSwipe();
        	audioReader.StopThreads();
        	audioReader = null;
        }

        if (audioReader == null)
        {

            write("VCMF: ","STARTING AUDIO READER = ");
            audioReader = new AudioReader(mContext,forceOpenMic);
        }
		
		// GPS tags need the location manager, and it is created only when a non-null context is
		// given.
		if (context != null)
		{
			// If we have an android context, then spin up the LocationManager
			mMyLocationManager = new MyLocationManager(context);
			mMyLocationManager.StartService();
		}
		initialize();
	}
	
	// ================================
	// Public Methods
	public String sdkVersion()
	{
		return "1.0.88";
	}
	//Audio reader SDK
	public void keepReaderActive(boolean autoRestart)
	{
		if(audioReader!=null)
		{
			audioReader.setAutoRestart(autoRestart);
		}
	}
	/**
	 * This getter and the two after it return an empty string when there is no reader, such as
	 * after Close.
	 */
	public String deviceManufacture()
	{
		if (audioReader!=null)
		{
			return(audioReader.deviceManufacture());
		}
		else
		{
			return("");
		}		
	}
	public String deviceModel()
	{
		if(audioReader!=null)
		{
			return(audioReader.deviceModel());
		}
		else
		{
			return("");
		}		
	}
	public String deviceFirmware()
	{
		if (audioReader!=null)
		{
			return(audioReader.deviceFirmware());
		}
		else
		{
			return("");
		}		
	}
	/**
	 * Sets useDDMS even when the storage root cannot be written; in that case no file is opened.
	 * The file name has unpadded fields: day 45 at 9:05:07 gives log_45-9-5-7.txt. FileWriter
	 * truncates, so a second call within the same second starts that file again.
	 */
	public void enableLogging() {
		useDDMS = true;
		// Opens a log file in the external storage root and hands it to the audio reader
		try {
			File root = Environment.getExternalStorageDirectory();
            if (root.canWrite()){
                Calendar rightNow = Calendar.getInstance();
            	long day = rightNow.get(Calendar.DAY_OF_YEAR);
            	long hour = rightNow.get(Calendar.HOUR_OF_DAY);
            	long minutes = rightNow.get(Calendar.MINUTE);
            	long seconds = rightNow.get(Calendar.SECOND);
                String date = new StringBuilder().append(day).append("-").append(hour).append("-").append(minutes).append("-").append(seconds).toString();	// date and time
                String filename = "log_" + date + ".txt";
                File logFile = new File(root, filename);
                FileWriter logWriter = new FileWriter(logFile);
                outFile = new PrintWriter(logWriter);
                // Print out the session start time
                outFile.write("\n\n----- Initiating LogToSD Session -----\n");
                outFile.write(new StringBuilder().append("----- Start Time: ").append(date).append(" -----\n\n").toString());
                // The reader receives the same writer so that its lines land in the same file.
                if (this.audioReader != null)
                    this.audioReader.setLogFile(outFile);
            } 
        } catch (IOException e) {
            if (useDDMS)
            	Log.e("LogToSD", "Could not write to file: " + e.getMessage());
        }
	}
	/**
	 * Unlike enableLogging, this does not pass the writer to the reader, so only this class's
	 * lines reach it.
	 */
	public void setLogFile(PrintWriter pw)
	{
		outFile = pw;
	}
	public void disableSARPrefSaving(boolean setting)
	{
		 if (this.audioReader != null)
		    	audioReader.disableSARPrefSaving(setting);
	}
	public void saveAudioFileToSD(boolean setting)
	{
		 if (this.audioReader != null)
		    	audioReader.saveAudioFile(setting);
	}
	/**
	 * Returns false when there is no reader, without changing anything.
	 */
	public boolean setSARThreshold(double threshold)
	{
		if (this.audioReader != null)
		{
			return(this.audioReader.setThreshold(threshold));
		}
		return(false);
	}
	/**
	 * Returns 0 when there is no reader.
	 */
	public double getSARThreshold()
	{
		if (this.audioReader != null)
		{
			return(this.audioReader.getThreshold());
		}
		return(0);
	}
	/**
	 * Reads the reader's own flag, which can differ from isConnected_VR1, because that flag
	 * changes only when connect and disconnect messages arrive.
	 */
	public boolean readerConnected(){
		if(this.audioReader != null)
			return audioReader.readerConnected;
		else
			return false;
	}
	/**
	 * Lines carry an unpadded minute:second.millisecond stamp; minute 3, second 7, 45 ms gives
	 * 3:7.45. Each line is flushed at once so the file stays current.
	 */
	public void write(String caller, String str) {
		// Logs to logcat when enabled and appends a timestamped line to the open log file
		if (useDDMS)
			Log.i(caller, str);
		
        if (outFile != null){
            Calendar rightNow = Calendar.getInstance();
            long minutes = rightNow.get(Calendar.MINUTE);
            long seconds = rightNow.get(Calendar.SECOND);
            long ms = rightNow.get(Calendar.MILLISECOND);
            String time = new StringBuilder().append(minutes).append(":").append(seconds).append(".").append(ms).toString();
            
            outFile.write(new StringBuilder().append(time).append("\t").append(caller).append(" ").append(str).append("\n").toString());
            outFile.flush();
            if (useDDMS)
            	Log.v("LogToSD", new StringBuilder().append(caller).append(" ").append(str).toString());
        }
	}
	/**
	 * Detaches the reader too, so it stops writing to the closed writer.
	 */
	public void stopLogging() {
		// Call this when a true session is open, if you'd like to close local comm logging.
		if (this.outFile != null)
		{
			outFile.close();
		}
		outFile = null;
		if (this.audioReader != null)
        	audioReader.setLogFile(null);
	}
	
	
	//Audio reader SDK
	public void eraseCardData()
	{
		write("VCMF: ","eraseCardData");
		if (audioReader!=null)
		{
			audioReader.eraseCardData();
		}
	}
	public void eraseKSN()
	{
		write("VCMF: ","eraseKSN");
		if (audioReader!=null)
		{
			audioReader.eraseKSN();
		}
	}
	/**
	 * SetGatewayImplDel
	 *
	 * Description
	 * Set the message handler so that Gateway message are sent to their Delegate for callback.
	 *
	 * @param del - function to handle device messages
	 */
	public void SetGatewayImplDel(GatewayImplDel del)
	{
		// If there is no reader (after Close), the delegate is stored but no reader is hooked. A
		// reader created later by setContext must be hooked by calling this method again.
		_gatewayImplDel = del;
		if (audioReader!=null)
		{
			audioReader.SetAudioMSRMessageDel(this);
		}
	}
	/**
	 * Creates and starts a new location manager on every call. A new reader is built without the
	 * forceOpenMic argument; an existing reader only gets the new context.
	 */
	public void setContext(Context c)
	{
		mContext = c;
		mMyLocationManager = new MyLocationManager(c);
		mMyLocationManager.StartService();
        if (audioReader == null)
        {
        	write("VCMF: ","STARTING AUDIO READER = ");
        	audioReader = new AudioReader(mContext);
        }
        else
        {
        	audioReader.setContext(mContext);
        }
	}
	
	public void setOpenMic(boolean yesno)
	{
		if (audioReader != null)
		{
			this.audioReader.setOpenMic(yesno);
		}
	}
	
	 @Override
	 public void audioMSRMessageDel(String message)
		{
			// After Close the reader is null, so every message is dropped and the delegate is not
			// told.
			if ((message == null)||(audioReader == null))
            {
                return;
            }
			write("VCMF: ","AudioMSRMessage Del Message = " + message);
            // WAKE_UP carries the reader's identity: PTID, KSN, battery voltage and firmware.
            if (message.equals(AudioReader.AudioMessage.WAKE_UP.text()))
            {
               PTID_VR1 = audioReader.PTID_VR1;
               KSN_VR1 = audioReader.KSN_VR1;
               PTID_VR1_String = audioReader.PTID_VR1_String;
               KSN_VR1_String = audioReader.KSN_VR1_String;
               BatteryVoltage_VR1 = audioReader.BatteryVoltage_VR1;
               Firmware_VR1 = audioReader.Firmware_VR1;
               
               write("VCMF: ","PTID = " + PTID_VR1_String);
               write("VCMF: ","KSN_VR1 = " + KSN_VR1_String);
               write("VCMF: ","BatteryVoltage_VR1 = " + String.valueOf(BatteryVoltage_VR1));
               write("VCMF: ","Firmware_VR1 = " + Firmware_VR1);
            }
            else if (message.equals(AudioReader.AudioMessage.SWIPE_DATA.text()))
            {
                MaskedPAN_VR1 = audioReader.MaskedPAN_VR1;
             
                // A swipe without a masked PAN is dropped completely, and the delegate does not
                // hear about it.
                if (MaskedPAN_VR1 == null)
                {
                    return;
                }

                CardholderFirstName_VR1 = audioReader.CardholderFirstName_VR1;
                CardholderLastName_VR1 = audioReader.CardholderLastName_VR1;
                KSN_VR1_String = audioReader.KSN_VR1_String;
                write("VCMF: ","KSN_VR1 = " + KSN_VR1_String);
                
                // The resubmission runs synchronously on the callback's thread. It passes the
                // reader's own masked PAN, so the TRACK_DATA comparison in submitTransaction
                // matches, and the result goes to the delegate as RECEIVED_GATEWAY_RESPONSE.
                if (_sendSwipe)
                {
                	_sendSwipe = false;
                	// Copying into a new map leaves the caller's map without the added TRACK_DATA
                	// entry.
                	Map<String, String> tm = new HashMap<String, String>();
                	// Resubmit the pending transaction with the swiped card's masked PAN
                	tm.putAll(_transactionMap);
                	tm.put("TRACK_DATA", audioReader.MaskedPAN_VR1);
                	submitTransaction(tm, _credentials);
                }
                EncodedTrack2_VR1 = audioReader.EncodedTrack2_VR1;
                EncodedTrack2_VR1_String = audioReader.EncodedTrack2_VR1_String;
            }
            else if (message.equals(AudioReader.AudioMessage.CHECKING_FOR_READER.text()))
            {
            }
            else if (message.equals(AudioReader.AudioMessage.HEADPHONE_IN.text()))
            {
            }
            else if (message.equals(AudioReader.AudioMessage.HEADPHONE_OUT.text()))
            {
            }
            else if (message.equals(AudioReader.AudioMessage.READER_DISCONNECTED.text()))
            {
                // This flag and the one set below are what submitTransaction checks before it
                // waits for a swipe.
                isConnected_VR1 = false;
            }
            else if (message.equals(AudioReader.AudioMessage.READER_CONNECTED.text()))
            {
                isConnected_VR1 = true;
            }
            else if (message.equals(AudioReader.AudioMessage.KEEP_ALIVE.text()))
            {
            }
            else if (message.equals(AudioReader.AudioMessage.SHUT_DOWN.text()))
            {
            }
            else if (message.equals(AudioReader.AudioMessage.SWIPE_ERROR.text()))
            {
            }
            else if (message.equals(AudioReader.AudioMessage.RECORDING_FINISHED.text()))
            {
            }
            else if (message.equals(AudioReader.AudioMessage.RECORDING_STARTED.text()))
            {
            }
            else if (message.equals(AudioReader.AudioMessage.TIMEOUT_ERROR.text()))
            {
            }
            else if (message.equals(AudioReader.AudioMessage.AUTO_DETECT_OFF.text()))
            {
            }
            else if (message.equals(AudioReader.AudioMessage.SWIPE_ABORTED.text()))
            {
            }

            // Every non-null message reaches the delegate after the branches above, including
            // those whose branch is empty.
            sendGatewayImplMessage(message);
            write("VCMF: ","Sending message- " + message);
		}
	 public void requestSwipe()
	 {
			if (audioReader!=null)
			{
				write("VCMF: ","requestSwipe");
				audioReader.requestSwipe();
			}
	 }
	 public void cancelSwipe()
	 {
			if (audioReader!=null)
			{
				write("VCMF: ","cancelSwipe");
				audioReader.cancelSwipe();
			}
		 
	 }
	 public void setTimeout(int sec)
	 {
			if (audioReader!=null)
			{
				write("VCMF: ","setTimeout " + String.valueOf(sec));
				audioReader.setTimeout(sec);
			}
	 }
	 public void detectAudioMSRUponInsertion(boolean auto)
	 {
			if (audioReader!=null)
			{
				write("VCMF: ","detectAudioMSRUponInsertion " + String.valueOf(auto));
				audioReader.AutoDetect(auto); 
			}
		 
	 }
	 public void detectReader()
	 {
			if(audioReader!=null)
			{
				write("VCMF: ","detectReader");
				audioReader.DetectReader();
			}
		 
	 }
	 
	 /**
	  * Stops the reader and location service and drops the context; after this, the reader getters
	  * return empty values and reader messages are ignored.
	  */
	 public void Close()
	 {
		 write("VCMF: ","close");
	        if (audioReader != null)
	        {
	        	audioReader.setOpenMic(false);
	        	audioReader.cancelSwipe();
	        	audioReader.StopThreads();
	            audioReader = null;
	        }
			// Stop the location manager
			if (mMyLocationManager != null)
				mMyLocationManager.StopService(); 
			 mContext = null; // If we ever need the context again, the program must call setContext(Context c).
	 }
	 
	 // Submits caller-built XML and returns the raw response XML
	 public String submitXML(String xml, String credentials) 
	 {
		write("VCMF: ","submitXML- " + maskSecrets(xml));
		valueDict.clear();
        lastXML = "";
        // Each of these getters decrypts the credentials again; a credentials string that cannot
        // be decrypted gives empty strings, not an exception.
        String clientID = getClientID(credentials);
        String DeviceKey = getDeviceKeyClear(credentials);
        String gateway = getHostAddress(credentials);
        String customIP = getCustomIP(credentials);
        String serialNumber = deviceSerialNumberClear(credentials);
        
        // Build the CID tags that replace the empty CLIENT_ID element
        String strXML = "";
        strXML += "<CLIENT_ID>" + clientID + "</CLIENT_ID>";
        strXML += "<SERIAL_NUM>" + serialNumber + "</SERIAL_NUM>";
        strXML += "<DEVTYPE>" + this.devType + "</DEVTYPE>";
        strXML += "<DEVICEKEY>" + DeviceKey + "</DEVICEKEY>";
        strXML += "<VERSION>" + sdkVersion() + "</VERSION>";
    	// GPS tags are added only when a location manager exists and has a last fix.
    	Location loc = mMyLocationManager != null ? mMyLocationManager.GetLastLocation() : null;
        if (loc != null)
        {
            strXML += "<GPS_LAT>" + String.valueOf(loc.getLatitude()) + "</GPS_LAT>";
            strXML += "<GPS_LONG>" + String.valueOf(loc.getLongitude()) + "</GPS_LONG>";
        }
		String s = xml.replace("<CLIENT_ID></CLIENT_ID>", strXML);
		
		write("VCMF: ","Transmit String- " + maskSecrets(s));
		try 
		{
			String gw;
			try 
			{
				gw = getValidGatewayURI(gateway, customIP);
				
			} 
			catch (GatewayParsingException e) 
			{
				return e.getMessage();
			}
			InputSource is = DoHttpPostResponse(gw, s);
			if (is == null) 
			{
				return "ERROR: Network Error. Transmission unsuccessful";
			}
			
			XMLTransactionDataParser xmlPmpDataParser = new XMLTransactionDataParser();
			XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser);
			xmlParser.Parse(is);
			// valueDict is only replaced on success with at least one entry; otherwise it stays
			// cleared.
			if (xmlPmpDataParser.IsSuccessResponse()) 
			{
				Map<String, String> result = xmlPmpDataParser.GetTransactionResponseData();

				if (result.size() > 0) 
				{
					valueDict = result;
				}

				return lastXML;
			}
		} 
		catch (Exception e) 
		{
			return "ERROR: " + e.getMessage();
		}
		return lastXML;
	}

	 
	/**
	 * Any failure inside DecryptedCredentials reaches the caller as an exception, unlike
	 * decryptCredentials, which falls back to empty fields.
	 */
	public DecryptedCredentials getDecryptedCredentials(String credentials) throws Exception
	{
		write("VCMF: ","decryptCrendentials");
		return new DecryptedCredentials(credentials, this.devType);
	}
	 /**
	  * Decrypts the credentials four times, once per field; any field that fails comes back as an
	  * empty string. The device key is deliberately not logged, unlike the other fields.
	  */
	 public DecryptedCredentials decryptCredentials(String credentials)
	{
		 write("VCMF: ","decryptCrendentials");
		DecryptedCredentials dc = new DecryptedCredentials();
		dc.clientID = getClientID(credentials);
		dc.deviceKey = getDeviceKeyClear(credentials);
		dc.deviceType = this.devType;
		dc.serialNumber = deviceSerialNumberClear(credentials);
		
		write("VCMF: ","clientID " + dc.clientID);
		write("VCMF: ","deviceType " + dc.deviceType);
		write("VCMF: ","serialNumber " + dc.serialNumber);
		
		return(dc);
	}
	 
	 /**
	  * Builds a TRANSACTION element from the identity fields plus one tag per map entry, in the
	  * map's iteration order. A TRACK_DATA entry becomes reader tags; any other key and value are
	  * escaped and written as a tag and its text. The result goes to the delegate as
	  * RECEIVED_GATEWAY_RESPONSE, except on the swipe-wait path and the exception path.
	  */
	 public Map<String,String> submitTransaction(Map<String,String> transactionMap, String credentials)
	 {
		 valueDict.clear();
		 write("VCMF: ","submitTransaction");
		 String clientID = getClientID(credentials);
		 String DeviceKey = getDeviceKeyClear(credentials);
		 String gateway = getHostAddress(credentials);
		 String customIP = getCustomIP(credentials);
		 String serialNumber = deviceSerialNumberClear(credentials);
		 String strXML = "";
		 strXML += "<TRANSACTION>";
		 strXML += "<CLIENT_ID>" + clientID + "</CLIENT_ID>";
		 strXML += "<SERIAL_NUM>" + serialNumber + "</SERIAL_NUM>";
		 strXML += "<DEVTYPE>" + this.devType + "</DEVTYPE>";
		 strXML += "<DEVICEKEY>" + DeviceKey + "</DEVICEKEY>";
		 strXML += "<VERSION>" + sdkVersion() + "</VERSION>";
				Location loc = mMyLocationManager != null ? mMyLocationManager.GetLastLocation() : null;
				if (loc != null)
				{
		            strXML += "<GPS_LAT>" + String.valueOf(loc.getLatitude()) + "</GPS_LAT>";
		            strXML += "<GPS_LONG>" + String.valueOf(loc.getLongitude()) + "</GPS_LONG>";
		        }
				
		 if (transactionMap.size() > 0) 
		 {
			 Set<Map.Entry<String, String>> s = transactionMap.entrySet();
			 Iterator<Map.Entry<String, String>> it = s.iterator();
			 while ( it.hasNext() ) 
			 {
				Map.Entry<String, String> m = it.next();
				String key = m.getKey();
				String value = m.getValue();
				if (key.equals("TRACK_DATA"))
				{
					// An empty TRACK_DATA asks the reader for a swipe instead of sending now; the
					// request goes out later from audioMSRMessageDel.
					if (value.length() == 0)
					{
						// Returns before any pending state is stored, so no later swipe triggers a
						// resubmission.
						if (!isConnected_VR1)
						{
							valueDict.put("ERROR", "ERROR: Reader Not Detected");
							return valueDict;
						}
						
						// The flag is set before the swipe request, so the swipe message finds it
						// set when it arrives.
						_sendSwipe = true;
						audioReader.requestSwipe();
						_transactionMap = transactionMap;
						_credentials = credentials;
						// Tells the delegate the request is waiting; the returned map holds only
						// MESSAGE, because valueDict was cleared above.
						sendGatewayImplMessage(AudioReader.AudioMessage.WAITING_FOR_TRANSMISSION_SWIPE);
						valueDict.put("MESSAGE", "WAITING FOR SWIPE");
						return valueDict;
					}
					else if (!value.equals(audioReader.MaskedPAN_VR1)) 
					{
						valueDict.put("ERROR", "ERROR: TRACK_DATA does not match Masked Card Value");
						 return valueDict;
					}
					else if (audioReader.EncodedTrack2_VR1.length != 24)
					{
						valueDict.put("ERROR", "ERROR: Encrypted track data not valid");
						 return valueDict;
					}
					else 
					{
						strXML += "<VF1_SERIALNUM>" + audioReader.PTID_VR1_String + "</VF1_SERIALNUM>";
						strXML += "<VF1_KSN>" + audioReader.KSN_VR1_String + "</VF1_KSN>";
						strXML += "<VF1_TD>" + audioReader.EncodedTrack2_VR1_String + "</VF1_TD>";
						// Only the cardholder name is escaped among the reader fields, since it is
						// the one free-text value among them.
						strXML += "<VF1_CARDHOLDER>" + escapeXml(audioReader.CardholderFirstName_VR1 + " " + audioReader.CardholderLastName_VR1) + "</VF1_CARDHOLDER>";
						strXML += "<VF1_BAT>" + audioReader.BatteryVoltage_VR1 + "</VF1_BAT>";
						strXML += "<VF1_FW>" + audioReader.Firmware_VR1 + "</VF1_FW>";
						strXML += "<VF1_MASKPAN>" + audioReader.MaskedPAN_VR1 + "</VF1_MASKPAN>";
					}
				}
				else 
				{
					// Keys are escaped too, because they become element names.
					String tag = escapeXml(key);
					strXML += "<" + tag + ">" + escapeXml(value) + "</" + tag + ">";
				}
			 }
		}
		 
		strXML += "</TRANSACTION>";
		 
		try 
		{
			String gw;
			try 
			{
				gw = getValidGatewayURI(gateway, customIP);
			} 
			catch (GatewayParsingException e) 
			{
				// Gateway lookup errors go into the map under ERROR, with the delegate still told
				// that a response arrived.
				valueDict.put("ERROR", e.getMessage());
				sendGatewayImplMessage(AudioReader.AudioMessage.RECEIVED_GATEWAY_RESPONSE);
				return valueDict;
			}
			InputSource is = DoHttpPostResponse(gw, strXML);
			if (is == null) 
			{
				valueDict.put("ERROR", "Network Error. Transmission unsuccessful");
				sendGatewayImplMessage(AudioReader.AudioMessage.RECEIVED_GATEWAY_RESPONSE);
				return valueDict;
			}
			
			XMLTransactionDataParser xmlPmpDataParser = new XMLTransactionDataParser();
			XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser);
			xmlParser.Parse(is);
			// On success the parsed map is returned even when it is empty, in which case valueDict
			// stays cleared.
			if (xmlPmpDataParser.IsSuccessResponse()) 
			{
				Map<String,String> result= xmlPmpDataParser.GetTransactionResponseData();
				if (result.size() > 0) 
				{
					valueDict = result;
				}
				sendGatewayImplMessage(AudioReader.AudioMessage.RECEIVED_GATEWAY_RESPONSE);
				
				return result;
			}
		}
		catch (Exception e) 
		{
			// Exception path: the error is returned without a delegate message, and the card data
			// is kept.
			valueDict.put("ERROR", e.getMessage());
			return valueDict;
		}
		
		// Unsuccessful response: clear the card data
		audioReader.eraseCardData();
		audioReader.eraseKSN();
		KSN_VR1 = null;
		MaskedPAN_VR1 = "";
		CardholderFirstName_VR1 = "";
		CardholderLastName_VR1 = "";
		sendGatewayImplMessage(AudioReader.AudioMessage.RECEIVED_GATEWAY_RESPONSE);
		return valueDict;
	 }
	 
	 public Map<String,String> dictResponse()
	 {
		 return valueDict;
	 }
	 
	 /**
	  * Empty after a registration, because DoHttpPostResponse does not keep registration replies.
	  */
	 public String XMLResponse()
	{
		return lastXML;
	}
	 
	 /**
	  * Shows only the last 8 characters of the serial number: "ABC123456789" gives "...23456789".
	  * A serial shorter than 8 characters makes substring throw, which yields an empty string.
	  */
	 public String getDeviceSerialNumber(String credentials)
	{
		write("VCMF: ","getDeviceSerialNumber");
		try 
		{
			String[] fields = decryption(credentials);
			if (fields.length > 1) 
			{
				return "..." + fields[1].substring(fields[1].length()-8);
			}
		} 
		catch (Exception e) 
		{
			return "";
		}
		return "";
	}
		
	/**
	 * Returns field 1, the full serial number stored at registration, which begins with the client
	 * ID.
	 */
	public String deviceSerialNumberClear(String credentials)
	{
		write("VCMF: ","deviceSerialNumberClear");
		try 
		{
			String[] fields = decryption(credentials);
			if (fields.length > 1) 
			{
				return fields[1];
			}
			
		} 
		catch (Exception e) 
		{
			return "";
		}
		return "";	} 

	/**
	 * Starts with every TRAN_TYPE set to false, then sets to true each non-empty name from the
	 * cards field (5) and the transactions field (6), both split on '|'. Cards "VISA|MC" and
	 * transactions "SALE" mark VISA, MC and SALE true and leave the rest false. Names not in
	 * TRAN_TYPE are added as extra true keys.
	 */
	public Map<String,Boolean> getAllowedTransactions(String credentials){
		write("VCMF: ","getAllowedTransactions");
		// This local map hides the static valueDict, so the shared response map is untouched.
		Map<String,Boolean> valueDict = new HashMap<String, Boolean>();
		for (TRAN_TYPE tt : TRAN_TYPE.values()) 
		{
			valueDict.put(tt.name(), false);
		}
		
		String[] cards = getCards(credentials).split("[|]", 0);
		for (int number = 0; number < cards.length; number++) 
		{
			if (cards[number].length() > 0) 
			{
				valueDict.put(cards[number], true);
				write("VCMF: ",cards[number] + " Allowed");
			}
		}
		String[] trans = getTransactions(credentials).split("[|]", 0);
		for (int number = 0; number < trans.length; number++) 
		{
			if (trans[number].length() > 0) 
			{
				valueDict.put(trans[number], true);
			}
		}
		return valueDict;
	}
	
	 /**
	  * Masks field 4 the same way getDeviceSerialNumber masks the serial number, including the
	  * empty result for keys shorter than 8 characters.
	  */
	 public String getDeviceKey(String credentials)
	{
		write("VCMF: ","getDeviceKey");

		try 
		{
			String[] fields = decryption(credentials);
			if (fields.length > 4) 
			{
				return "..." + fields[4].substring(fields[4].length()-8);
			}
		}
		catch (Exception e) 
		{
			return "";
		}
		return "";
	} 
	
	/**
	 * Field 0 holds the client ID; a multi-user registration stores it with a leading "M", which
	 * is removed here, so "M1234" gives "1234".
	 */
	public String getClientID(String credentials)
	{
		write("VCMF: ","getClientID");
		try 
		{
			String[] fields = decryption(credentials);
	
			if (fields.length > 0) 
			{
				String s = fields[0];
				if (s.startsWith("M")) 
				{
					s = s.substring(1);
				}
				return s;
			}
		} 
		catch (Exception e) 
		{
			return "";
		}
		return "";
	} 

	/**
	 * Field 3 holds the custom gateway address, used when the nickname is neither DEMO nor PROD.
	 */
	public String getCustomIP(String credentials)
	{
		write("VCMF: ","getCustomIP");
		try 
		{
			String[] fields = decryption(credentials);
			
			if (fields.length > 3) 
			{
				return fields[3];
			}
		} 
		catch (Exception e) 
		{
			return "";
		}
		return "";
	} 
	
	/**
	 * Field 2 holds the gateway nickname, DEMO or PROD, or any other value, which selects the
	 * custom address.
	 */
	public String getHostAddress(String credentials)
	{
		write("VCMF: ","getHostAddress");
		try 
		{
			String[] fields = decryption(credentials);
			
			if (fields.length > 2) 
			{
				return fields[2];
			}
		} 
		catch (Exception e) 
		{
			return "";
		}
		return "";
	}
	
	/**
	 * Checks the checksum first, so any number that fails it is NOT_VALID before its prefix is
	 * looked at.
	 */
	public CARD_TYPE validateCardType(String acct)
	{
		write("VCMF: ","validateCardType");
		if (!IsValidCreditCardNumber(acct)) 
		{
			return CARD_TYPE.NOT_VALID;
		}

		return CreditCardType(acct);
	}
	
	/**
	 * A new registration has no device key yet; the gateway supplies one in its reply.
	 */
	public String registerAccount(String clientID, String userID, String password, String serialNumber, String gateway, String customIP)
	{
		write("VCMF: ","registerAccount");

		String DeviceKey = "";
		return register(clientID, userID, password, serialNumber, DeviceKey, gateway, customIP, false, false);
	} 
	
	/**
	 * Same as registerAccount, but register folds the client ID into the serial number and stores
	 * the client ID with an "M" prefix.
	 */
	public String registerAccountMultiUser(String clientID, String userID, String password, String serialNumber, String gateway, String customIP) 
	{
		write("VCMF: ","registerAccountMultiUser");
		String DeviceKey = "";
		return register(clientID, userID, password, serialNumber, DeviceKey, gateway, customIP, false, true);
	} 
	
	/**
	 * A null image gives an empty string rather than an exception.
	 */
	public String convertImageBase64Jpeg(byte[] jpegImage) 
	{
		write("VCMF: ","convertImageBase64Jpeg");
		if (jpegImage == null) 
		{
			return "";
		}

		return com.solralio.pwc.Base64.encodeBytes(jpegImage);
	}
	
	/**
	 * Re-registers with the stored serial number and device key and empty user and password, so
	 * the request has no USER_ID or USER_PW and the old device key is kept.
	 */
	public String resyncAccount(String credentials) 
	{
		write("VCMF: ","resyncAccount");
		String clientID = getClientID(credentials);
		String DeviceKey = getDeviceKeyClear(credentials);
		String gateway = getHostAddress(credentials);
		String customIP = getCustomIP(credentials);
		String serialNumber = deviceSerialNumberClear(credentials);

		return register(clientID, "", "", serialNumber, DeviceKey, gateway, customIP, true, false);
	}
	 
	
	//=========================================
	// Private Methods
	private String getDeviceKeyClear(String credentials)
	{
		write("VCMF: ","getDeviceKeyClear");
		try 
		{
			String[] fields = decryption(credentials);
			
			if (fields.length > 4) 
			{
				return fields[4];
			}
		} 
		catch (Exception e) 
		{
			return "";
		}
		return "";
	}
	
	private String getTransactions(String credentials)
	{
		write("VCMF: ","getTransactions");
		
		try 
		{
			String[] fields = decryption(credentials);
			
			if (fields.length > 6) 
			{
				return fields[6];
			}
		} 
		catch (Exception e) 
		{
			return "";
		}
		return "";
	}

	private String getCards(String credentials)
	{
		write("VCMF: ","getCards");
		try 
		{
			String[] fields = decryption(credentials);
			
			if (fields.length > 5) 
			{
				return fields[5];
			}
		} 
		catch (Exception e) 
		{
			return "";
		}
		return "";
	}
		
	/**
	 * Posts an ADMIN SETUP_REQUEST_V4 and, on success, returns the new encrypted credentials
	 * string. Failures return a message: "ERROR: ..." for known cases, or the raw exception text,
	 * which may not start with ERROR.
	 */
	private String register(String clientID, String userID, String password, String serialNumber, String DeviceKey, String gateway, String customIP, boolean isResync, boolean isMultiUser)
	{
		write("VCMF: ","register");
		// A resync sends the serial number stored at registration, which already starts with the client ID
		String registeredSerialNumber = isResync ? serialNumber : clientID + serialNumber;
		
		// A new registration sends client ID plus serial; a multi-user one adds the client ID
		// again with '-' turned to spaces. Client "12-34" with serial "XY" gives "12-34XY12 34",
		// and the stored client ID becomes "M12-34".
		String strXML = "";
		strXML += "<TRANSACTION>";
		strXML += "<CLIENT_ID>" + escapeXml(clientID) + "</CLIENT_ID>";
		
		if (isMultiUser && !isResync) 
		{
			registeredSerialNumber += clientID.replace('-', ' ');
            strXML += "<SERIAL_NUM>" + escapeXml(registeredSerialNumber) + "</SERIAL_NUM>";
            clientID = "M" + clientID;
       	} 
		else 
		{
       		strXML += "<SERIAL_NUM>" + escapeXml(registeredSerialNumber) + "</SERIAL_NUM>";
		}
		
		strXML += "<DEVTYPE>" + this.devType + "</DEVTYPE>";
		strXML += "<DEVICEKEY>" + DeviceKey + "</DEVICEKEY>";

		// User ID and password are sent only when at least one of them is non-empty, as they are
		// on the account paths and not on a resync.
		if (userID.length() <= 0 && password.length() <= 0) 
		{
			strXML += "<COMMAND>SETUP_REQUEST_V4</COMMAND>";
		} 
		else 
		{
			strXML += "<USER_ID>" + escapeXml(userID) + "</USER_ID>";
			strXML += "<USER_PW>" + escapeXml(password) + "</USER_PW>";
			strXML += "<COMMAND>SETUP_REQUEST_V4</COMMAND>";
		}
		
		strXML += "<FUNCTION_TYPE>ADMIN</FUNCTION_TYPE>";
		strXML += "</TRANSACTION>";
		
		try 
		{
			String gw;
			try 
			{
				gw = getValidGatewayURI(gateway, customIP);
				
			} 
			catch (GatewayParsingException e) 
			{
				return e.getMessage();
			}
			
			// Set just before the post so that the registration reply does not end up in lastXML.
			isReg = true;
			InputSource is = DoHttpPostResponse(gw, strXML);
			
			if (is == null) 
			{
				return "ERROR: Network Error. Transmission unsuccessful";
			}
			
			XMLRegistrationDataParser xmlPmpDataParser = new XMLRegistrationDataParser();
	        XMLResponseParser xmlParser = new XMLResponseParser(xmlPmpDataParser);
	        xmlParser.Parse(is);
	        if (xmlPmpDataParser.IsSuccessResponse())
	        {
	        	RegistrationResponseData r = xmlPmpDataParser.GetRegistrationResponseData();
	        
	        	if (r.RESULT.equals("ERROR")) 
	        	{
	        		return "ERROR: Unsuccessful Registration";
	        	}
	        	// A new registration must receive a device key; a resync may get none, because it
	        	// keeps the old key.
	        	if (r.DEVICEKEY.length() == 0 && !isResync) 
	        	{
	        		return "ERROR: Unsuccessful Registration";
	        	}

	        	r.clearFields();
	        	
	        	String cards = r.GetAcceptedCardsCombined();
	        	String transactions = r.GetVisaAvailableTransaction();
	        	String registeredDeviceKey = !isResync ? r.DEVICEKEY : DeviceKey;
	        	
	        	// The field order here fixes the indexes every getter reads: 0 client ID, 1
	        	// serial, 2 gateway, 3 custom address, 4 device key, 5 cards, 6 transactions. A
	        	// value containing '~' would shift every later field.
	        	String enc = clientID + "~" + registeredSerialNumber + "~" + gateway + "~" + customIP + "~" + registeredDeviceKey + "~" + cards + "~"
	        			+ transactions;
	        	return SimpleCrypto.encrypt("android", enc);
	        }
	        else 
	        {
	        	return "ERROR: Unsuccessful Registration";
	        }
		} 
		catch (Exception e) 
		{
			return e.getMessage();
		} 
	}
	
	/**
	 * split with limit 0 drops trailing empty strings, so empty cards or transactions fields
	 * shorten the array; the getters' length checks then return an empty string.
	 */
	private String[] decryption(String credentials) throws Exception
	{
		return SimpleCrypto.decrypt("android", credentials).split("[~]", 0);
	}
	
	/**
	 * Tests prefixes in a fixed order, and the first match wins. A 16-digit number starting 30 is
	 * DINER before the JCB range 3528 to 3589 is tried; "4111111111111111" is VISA, and the
	 * 15-digit "378282246310005" is AMEX. Length is checked before any character is read, so an
	 * empty string gives NOT_RECOGNIZED.
	 */
	public CARD_TYPE CreditCardType(String cardNumber)
	{
		write("VCMF: ","CreditCardType");
		CARD_TYPE CreditCardType;

		// check VISA
		if ((cardNumber.length() == 13 || cardNumber.length() == 16) && cardNumber.charAt(0) == '4') 
		{
			CreditCardType = CARD_TYPE.VISA;
		}

		else if (cardNumber.length() == 14
				&& (cardNumber.substring(0, 2).equals("36")
						|| cardNumber.substring(0, 2).equals("30") || cardNumber
						.substring(0, 2).equals("38"))) 
		{
			CreditCardType = CARD_TYPE.DINER;
		}

		// check DINERS Carte Blanche
		else if (cardNumber.length() == 16
				&& (cardNumber.substring(0, 2).equals("39")
						|| cardNumber.substring(0, 2).equals("30") || cardNumber
						.substring(0, 2).equals("38"))) 
		{
			CreditCardType = CARD_TYPE.DINER;
		}

		// check AMEX
		else if (cardNumber.length() == 15
				&& (cardNumber.substring(0, 2).equals("34") || cardNumber
						.substring(0, 2).equals("37"))) 
		{
			CreditCardType = CARD_TYPE.AMEX;
		}

		// check EN ROUTE
		else if (cardNumber.length() == 15
				&& (cardNumber.substring(0, 4).equals("2014") || cardNumber
						.substring(0, 4).equals("2149"))) 
		{
			CreditCardType = CARD_TYPE.ENROUTE;
		}

		// check JCB
		else if (cardNumber.length() == 5
				&& (cardNumber.substring(0, 4).equals("2131") || cardNumber
						.substring(0, 4).equals("1800"))) 
		{
			CreditCardType = CARD_TYPE.JCB;
		}

		// check DISCOVER 65, 62, 64
		else if (cardNumber.length() == 16
				&& (cardNumber.substring(0, 2).equals("65")
						|| cardNumber.substring(0, 2).equals("62") || cardNumber
						.substring(0, 2).equals("64"))) 
		{
			CreditCardType = CARD_TYPE.DISCOVER;
		}

		// check DISCOVER 6011
		else if (cardNumber.length() == 16 && cardNumber.substring(0, 4).equals("6011")) 
		{
			CreditCardType = CARD_TYPE.DISCOVER;
		}

		else 
		{
			// check JCB
			if (cardNumber.length() == 16) 
			{
				// Only reached for 16-digit numbers that matched none of the earlier prefixes; a
				// non-digit prefix throws NumberFormatException.
				int val = Integer.parseInt(cardNumber.substring(0, 4));
				if (val >= 3528 && val <= 3589) 
				{
					CreditCardType = CARD_TYPE.JCB;
					return CreditCardType;
				}
			}

			// check MASTERCARD
			if (cardNumber.length() == 16) 
			{
				int val = Integer.parseInt(cardNumber.substring(0, 2));
				if (val >= 51 && val <= 55) 
				{
					CreditCardType = CARD_TYPE.MASTERCARD;
					return CreditCardType;
				}
			}

			if (cardNumber.length() == 15
					&& (cardNumber.substring(0, 4).equals("2131") || cardNumber
							.substring(0, 4).equals("1800"))) 
			{
				CreditCardType = CARD_TYPE.JCB;
			} else 
			{
				CreditCardType = CARD_TYPE.NOT_RECOGNIZED;
			}
		}
		return CreditCardType;
	}
	
	/**
	 * DEMO maps to one address; PROD tries its first address and falls back to the second if that
	 * one does not answer; any other nickname needs a custom address longer than 5 characters. The
	 * chosen address must then answer with HTTP 200, so a reachable PROD primary is probed twice.
	 */
	private String getValidGatewayURI(String gateway, String customIP ) throws GatewayParsingException
	{
		String gw;

		if (gateway.equals("DEMO")) 
		{
			write("VCMF: ","DEMO_GATEWAY");
			gw = "https://demo.gateway.example/api/rh.aspx";
		} 
		else if (gateway.equals("PROD")) 
		{
			write("VCMF: ","PROD_GATEWAY");
			gw = "https://gateway2.example/api/rh.aspx";
			if (!isOnline(gw)) 
			{
				gw = "https://gateway.example/api/rh.aspx";
			}
		} 
		else 
		{
			if (customIP.length() <= 5) 
			{
				throw new GatewayParsingException("ERROR: No Valid Gateway Specified");
			}
			gw = customIP;	
			write("VCMF: ","Custom Gateway " + gw);
		}
		if (!isOnline(gw)) 
		{
			throw new GatewayParsingException("ERROR: Cannot reach gateway- " + gw);
		}

		return gw;
	}
	
	/**
	 * Same choice as getValidGatewayURI, but the nicknames and addresses come from
	 * GATEWAY_NICKNAME.
	 */
	private String getValidGatewayURI2(String gateway, String customIP ) throws GatewayParsingException
	{
		String gw;

		if (gateway.equals(GATEWAY_NICKNAME.DEMO_GATEWAY.text())) 
		{
			write("VCMF: ",GATEWAY_NICKNAME.DEMO_GATEWAY.name());
			gw = GATEWAY_NICKNAME.DEMO_GATEWAY.uri();
		} 
		else if (gateway.equals(GATEWAY_NICKNAME.PROD_GATEWAY.text())) 
		{
			write("VCMF: ",GATEWAY_NICKNAME.PROD_GATEWAY.name());
			gw = GATEWAY_NICKNAME.PROD_GATEWAY.uri();
			if (!isOnline(gw)) 
			{
				gw = GATEWAY_NICKNAME.PROD_GATEWAY.secondaryURI();
			}
		} 
		else 
		{
			if (customIP.length() <= 5) 
			{
				throw new GatewayParsingException("ERROR: No Valid Gateway Specified");
			}
			gw = customIP;	
			write("VCMF: ","Custom Gateway " + gw);
		}
		if (!isOnline(gw)) 
		{
			throw new GatewayParsingException("ERROR: Cannot reach gateway- " + gw);
		}

		return gw;
	}
	private void initialize()
	{
	}
	private static void sendGatewayImplMessage(AudioReader.AudioMessage msg)
	{
		sendGatewayImplMessage(msg.text());
	}
	/**
	 * Does nothing beyond optional logging when no delegate is set.
	 */
	private static void sendGatewayImplMessage(String msg)
	{
		if (useDDMS)
			Log.i("VCMF: ", "inSendGatewayImplMessage: " + msg);
		
		if (_gatewayImplDel != null)
		{
			
			if (useDDMS)
				Log.i("VCMF: ", "_gatewayImplDel NOT NULL " );
			_gatewayImplDel.gatewayImplDel(msg);
		}
	}

	// Encodes XML special characters in text placed into a request
	public static String escapeXml(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Hides the password and device key in XML written to the logs
	private static String maskSecrets(String xml)
	{
		if (xml == null)
		{
			return null;
		}
		return xml.replaceAll("<(USER_PW|DEVICEKEY)>[^<]*</\\1>", "<$1>****</$1>");
	}

	/**
	 * Opens a plain request with a 30-second connect limit and counts only HTTP 200 as online; a
	 * bad URL or any I/O failure gives false.
	 */
	private Boolean isOnline(String urlStr)
	{
		write("VCMF: ","isOnline- " + urlStr);
		HttpURLConnection urlc;

		try 
		{
			URL url = new URL(urlStr);
			
			urlc = (HttpURLConnection) url.openConnection();
			
			urlc.setRequestProperty("User-Agent", "Android Application:1.0");
			urlc.setRequestProperty("Connection", "close");
			urlc.setConnectTimeout(30000); // 30 SECONDS TIMEOUT
			urlc.connect();
			
			if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) 
			{
				return true;
			}
		} 
		catch (MalformedURLException e) 
		{
			return false;
		} 
		catch (IOException e) 
		{
			return false;
		}
		return false;
	}
	
	/**
	 * Luhn check that splits the digits by index parity into two rows and doubles one row, chosen
	 * by length, so the last digit is never doubled. Doubled values of 10 or more lose 9 (7×2=14
	 * becomes 5). For "4111111111111111" the even-index digits doubled give 22 and the odd-index
	 * ones give 8, so the sum is 30 and the number is valid. A non-digit throws
	 * NumberFormatException.
	 */
	private boolean IsValidCreditCardNumber(String number) 
	{
		int sum, row1Length, row2Length, lastIndex, row2Multiplier, row1Multiplier;

		write("VCMF: ","IsValidCreditCardNumber");
		if (number.length() < 13) 
		{
			return false;
		}

		row1Length = 8;
		row2Length = 8;
		row2Multiplier = 1;
		row1Multiplier = 2;

		// 13 and 15 digits end on an even index, so the even row is left single and the odd row is
		// doubled.
		if (number.length() == 13) 
		{
			row1Length = 7;
			row2Length = 6;
			row2Multiplier = 2;
			row1Multiplier = 1;
		}

		if (number.length() == 14) 
		{
			row1Length = 7;
			row2Length = 7;
		}

		if (number.length() == 15) 
		{
			row1Length = 8;
			row2Length = 7;
			row2Multiplier = 2;
			row1Multiplier = 1;
		}

		int[] row1 = new int[row1Length];
		int[] row2 = new int[row2Length];
		// Only indexes 0 through lastIndex are read, so the row sizes decide how many digits take
		// part.
		lastIndex = row1Length + row2Length - 1;

		for (int i = lastIndex; i >= 0; i--) 
		{
			if (i % 2 == 0) 
			{
				row1[i / 2] = row1Multiplier * Integer.parseInt(number.substring(i, i + 1));
				if (row1[i / 2] >= 10) 
				{
					row1[i / 2] = row1[i / 2] - 9;
				}
			} 
			else 
			{
				row2[(i - 1) / 2] = row2Multiplier * Integer.parseInt(number.substring(i, i + 1));
				if (row2[(i - 1) / 2] >= 10) 
				{
					row2[(i - 1) / 2] = row2[(i - 1) / 2] - 9;
				}
			}
		}

		sum = 0;

		for (int i = 0; i < row1Length; i++) 
		{
			sum += row1[i];
		}

		for (int i = 0; i < row2Length; i++) 
		{
			sum += row2[i];
		}

		if ((sum % 10) == 0) 
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}
	
	/**
	 * Posts the XML and returns the reply as an InputSource, or null on any failure, including
	 * error statuses, for which getInputStream throws. writeBytes sends only the low byte of each
	 * char, and the reply is read byte by byte into chars before it is re-encoded as UTF-8 for the
	 * parser.
	 */
	private InputSource DoHttpPostResponse(String url, String xmlData) 
	{
		if (useDDMS)
			Log.i("log", "DoHttpPostResponse url="+url+", post:"+maskSecrets(xmlData));

		write("VCMF: ","DoHttpPostResponse");
		write("VCMF: ","URL- " + url);
		write("VCMF: ","xml- " + maskSecrets(xmlData));
		try {
			URL connectURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();
			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Accept", "text/xml");
			conn.setRequestProperty("Content-Type", "text/xml");
			conn.setRequestProperty("VMT", "1");
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(xmlData);
			dos.flush();
			dos.close();

			InputStream is = conn.getInputStream();
			// read the response
			StringBuffer b = new StringBuffer();
			while (true) {
				int ch = is.read();
				if (ch == -1) {
					break;
				}
				b.append((char) ch);
			}
			String s = b.toString();

			write("VCMF: ","response- " + maskSecrets(s));
			// Registration replies are not kept, so XMLResponse does not return data from a setup
			// request.
			if (isReg) {
				lastXML = "";
			} else {
				lastXML = s;
			}

			isReg = false;

			if (useDDMS)
				Log.i("log", "DoHttpPostResponse:"+maskSecrets(s));

			return new InputSource(new ByteArrayInputStream(s.getBytes("UTF-8")));

		} catch (Exception e) {
			if (useDDMS)
				Log.i("log", "Faild DoHttpAction : " + e.toString());
		}
		return null;
	}
	
	/**
	 * Carries the error text that the request methods hand back to callers as is.
	 */
	class GatewayParsingException extends Exception
	{
		private static final long serialVersionUID = -4250342647997575749L;
		private String message = null;
		public GatewayParsingException(String message)
		{
			this.message = message;
		}
		
		@Override
		public String getMessage()
		{
			return this.message;
		}
	}
	/**
	 * Receives message text: reader messages forwarded by audioMSRMessageDel, plus
	 * WAITING_FOR_TRANSMISSION_SWIPE and RECEIVED_GATEWAY_RESPONSE from submitTransaction.
	 */
	public interface GatewayImplDel 
	{
		abstract void gatewayImplDel(String msg);
	}

}
