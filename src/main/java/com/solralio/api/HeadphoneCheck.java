/*
 * Broadcast receiver that tracks the headset plug state from broadcasts and reports each change
 * through a static delegate. It also swallows media-button broadcasts. Separately, it offers
 * optional timestamped logging to a file on external storage. The intent filter is built for both
 * actions, but this class does not register itself.
 */
package com.solralio.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import com.solralio.pwc.GatewayImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

public  class  HeadphoneCheck extends BroadcastReceiver{

	public interface HeadphoneMessageDel {
		public void headphoneMessageDel(boolean status);
	}

	/**
	 * Static, so one delegate is shared by all instances and the last one set wins.
	 */
	public static HeadphoneMessageDel _headphoneMessageDel = null;

	IntentFilter commandFilter = null;
	/**
	 * Holds the last reported state, so repeated broadcasts with the same state notify only once.
	 */
	private boolean _isHeadsetPlugIn = false;

	/**
	 * HeadphoneCheck for Monitoring Headphone Events.
	 *
	 *
	 */
	public HeadphoneCheck(Context context)
	{
          if (commandFilter == null)
          {
        	  commandFilter = new IntentFilter();
          }
 
          commandFilter.addAction(Intent.ACTION_HEADSET_PLUG);
          commandFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
 	}

	private PrintWriter outFile = null;


	/**
	 * A file is opened only when the external storage root is writable; otherwise outFile keeps
	 * its previous value. Fields are not zero-padded, so 9:05:07 on day 45 gives log_45-9-5-7.log.
	 */
	public void enableLogging() {
        // to output to {SDCARD}/log_{YEARDAY}-{HOUR}-{MINUTE}-{SECOND}.log
        try {
                File root = Environment.getExternalStorageDirectory();
                if (root.canWrite()){
                        // create timestamp, also used for unique filename
                        Calendar rightNow = Calendar.getInstance();
                        long day = rightNow.get(Calendar.DAY_OF_YEAR);
                        long hour = rightNow.get(Calendar.HOUR_OF_DAY);
                        long minutes = rightNow.get(Calendar.MINUTE);
                        long seconds = rightNow.get(Calendar.SECOND);

                        // we'll use the timestamp as a log start marker
                        String date = (day) + "-" +
                                (hour) + "-" +
                                (minutes) + "-" +
                                (seconds);

                        String fileName = "log_" + date + ".log";
                        File logFile = new File(root, fileName);
                        FileWriter logWriter = new FileWriter(logFile);

                        outFile = new PrintWriter(logWriter); 
                        outFile.write("\n\n----- Initiating LogToSD Session -----\n");
                        outFile.write("----- Start Time: " + date + " -----\n\n");
                }
        } catch (IOException e) {
        	// A failure is reported only when DDMS logging is on; otherwise it is silent.
        	if (GatewayImpl.useDDMS) {
                Log.e("LogToSD", "Could not write to file: " + e.getMessage());
        	}
        }
}

	public void setLogFile(PrintWriter of) { outFile = of;}

	/**
	 * Does nothing until enableLogging or setLogFile supplies a writer. Each line is flushed at
	 * once. The stamp is minute:second.ms without padding, for example 3:7.42.
	 */
	public void write(String tag, String text) {
		if (outFile != null) {
			// only write if logging is enabled

			// create timecode
	        Calendar rightNow = Calendar.getInstance();
	        long minutes = rightNow.get(Calendar.MINUTE);
	        long seconds = rightNow.get(Calendar.SECOND);
	        long ms = rightNow.get(Calendar.MILLISECOND);
	        String time = minutes + ":" + seconds + "." + ms;

	        // write data to file
	        outFile.write(time + "\t" + tag + " " + text + "\n");
	        outFile.flush();
	        if (GatewayImpl.useDDMS) {
	        	Log.v("LogToSD", tag + " " + text);
	        }
		}
	}
	

	// closes the log file and sets outFile to null
	public void stopLogging() {
                if (outFile != null)
					outFile.close();
                outFile = null;
	}

	public void SetHeadphoneMessageDel(HeadphoneMessageDel headphoneMessageDel)
	{
		_headphoneMessageDel = headphoneMessageDel;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
        // Aborting stops the broadcast from reaching lower-priority receivers; this only affects
        // ordered broadcasts.
        if(intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON))
        {
			abortBroadcast();
        }

    	if(intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG))
    	{
 			// A missing state extra defaults to 99, which the check below treats as plugged. For
 			// example, state 1 while unplugged reports true; a second 1 is ignored; a later 0
 			// reports false.
 			int iPlugState = intent.getIntExtra("state", 99);

   			if (iPlugState >= 1 && !_isHeadsetPlugIn)
    		{
    			_isHeadsetPlugIn = true;
    			sendHeadphoneMessage(true);
    		}
    		if (iPlugState == 0 && _isHeadsetPlugIn)
    		{
    				_isHeadsetPlugIn = false;
   					sendHeadphoneMessage(false);
    		}
    	} 

	}
	
	/**
	 * Sends nothing when no delegate has been set.
	 */
	private static void sendHeadphoneMessage(boolean status)
	{
		if (_headphoneMessageDel != null)
			_headphoneMessageDel.headphoneMessageDel(status);
	}

	
}
