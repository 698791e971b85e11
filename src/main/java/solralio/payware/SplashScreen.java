/*
 * Sets up the shared client state at launch and, after one second, opens MainScreen. It picks a
 * serial mode from whether a device key is stored and builds the serial number from the device's
 * ANDROID_ID. It resets the client fields for client id 2 and picks the server URL from the client
 * id. Every result goes into static fields of SharedData and Settings, which later screens read.
 */
package solralio.payware;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;

import solralio.payware.data.SharedData;

public class SplashScreen extends BaseActivity {

	// Used to hide splash activity by delaying the execution of this
	// thread for 1000 milliseconds (1 sec)
	// Then opens next activity which is the main screen
	private final int SPLASH_DISPLAY_LENGTH = 1000;
	private Database mDatabase;
	
	// Called when the activity is first created. 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get Database Instance
		mDatabase = Database.GetDatabase(this);
		
		// With no stored device key, the client id is forced to 2 and the serial mode defaults to
		// "2"; with a key, the mode defaults to "1". A mode that is already set is kept in both
		// cases.
		if (SharedData.msCurrClientData.DEVICE_KEY.length() == 0) {
			SharedData.msCurrClientData.mId = 2;
			if (SharedData.serialMode.length() == 0)
				SharedData.serialMode = "2";
		} else {
			if (SharedData.serialMode.length() == 0)
				SharedData.serialMode = "1";
		}
		
		Settings.SERIAL_NUM = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID); 
		
		if ( Settings.SERIAL_NUM.endsWith("2e549c") )  Settings.SERIAL_NUM = "c12e8392492e549cw"; 

		// Serial mode "2" puts the client id in front: CLIENT_ID "77" and ANDROID_ID "a1b2" give
		// "77_a1b2". For client id 2 the client's copy is overwritten again below, but
		// Settings.SERIAL_NUM keeps this value.
		if (SharedData.serialMode.equals("2")) {
			Settings.SERIAL_NUM = SharedData.msCurrClientData.CLIENT_ID + "_" + android.provider.Settings.Secure.getString(getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
			SharedData.msCurrClientData.SERIAL_NUM = SharedData.msCurrClientData.CLIENT_ID + "_" + android.provider.Settings.Secure.getString(getContentResolver(),
	                android.provider.Settings.Secure.ANDROID_ID);
		}
		
		SharedData.msCurrClientData.DEVTYPE = "IPHONE";
		SharedData.msServerURL = getString(R.string.demo_transaction_url);
		
		// Client id 2 has every client field reset to the fixed values below, including the device
		// key, whatever was loaded before.
		if (SharedData.msCurrClientData.mId == 2) {
			SharedData.msServerURL = getString(R.string.demo_transaction_url);
			SharedData.msCurrClientData.mId = 2;
			SharedData.msCurrClientData.CLIENT_ID = "YOUR_CLIENT_ID";
			SharedData.msCurrClientData.DEVTYPE = "IPHONE";
			SharedData.msCurrClientData.SERIAL_NUM = "10000000000000000000";
			SharedData.msCurrClientData.DEVICE_KEY = "YOUR_DEVICE_KEY";
			SharedData.msCurrClientData.LAST_KEY_OBTAINED = "January 1st, 2010";
			SharedData.msCurrClientData.LAST_RESYNC = "January 1st, 2010";
			SharedData.msCurrClientData.CC_NUMBER = "4356220001566";
			SharedData.msCurrClientData.EXPIRE = "03/22";
			SharedData.msCurrClientData.AMOUNT = 100;	
			SharedData.msCurrClientData.ACCEPTED_CARDS = "TEST DRIVE MODE";
			SharedData.msCurrClientData.AVAILABLE_TRANSACTION = "TEST DRIVE MODE";
		}
		
		if (SharedData.msCurrClientData.mId == 3) {
				SharedData.msCurrClientData.DEVTYPE = "ANDROID";
				SharedData.msServerURL = getString(R.string.demo_transaction_url);
		}

        // This last check decides the URL: only client id 1 gets the live URL, and every other id
        // ends on the demo URL.
        if (SharedData.msCurrClientData.mId == 1) {
			SharedData.msServerURL = getString(R.string.live_transaction_url);
            SharedData.msCurrClientData.DEVTYPE = "ANDROID";
        } else {
			SharedData.msServerURL = getString(R.string.demo_transaction_url);
        }
		
		SharedData.setFlags();
        
		// The Runnable runs on this thread's looper after 1000 ms. CLEAR_TOP clears activities
		// above an existing MainScreen, and finish() removes the splash so Back does not return to
		// it.
		new Handler().postDelayed(new Runnable(){
            public void run() {
            	/* Create an intent that will start the main activity. */
                Intent mainIntent = new Intent(mContext, MainScreen.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SplashScreen.this.startActivity(mainIntent); 
                SplashScreen.this.finish();
        }
		}, SPLASH_DISPLAY_LENGTH);
	}
	
	/**
	 * Creates Settings.DIR_TEMP with its parents when it is absent. It throws if the directory
	 * still does not exist afterwards.
	 */
	public void CreateDirectories() throws Exception {
        File f = new File(Settings.DIR_TEMP);
        if (!f.exists()) {
        	f.mkdirs();
        	if (!f.exists())
            	throw new Exception("Please insert sd card");
        }
	}

	@Override
	public int getLayoutXML() {
		return R.layout.splash;
	}
}
