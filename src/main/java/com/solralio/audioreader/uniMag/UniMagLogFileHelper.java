/*
 * Appends timestamped lines to a log file named once at construction. Each write opens the file,
 * seeks to its end, writes and closes it, so no handle is held between calls. Open, write and
 * close errors go to logcat only when GatewayImpl.useDDMS is set.
 */
package com.solralio.audioreader.uniMag;

import android.util.Log;

import com.solralio.pwc.GatewayImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class UniMagLogFileHelper {
    private static final String TAG = "IDT";
    private String mLogFilename = null;
    private String mSaveLogFilePath = null;

    UniMagLogFileHelper(String logFilePath) {
        mSaveLogFilePath = logFilePath;
        initialize();
    }

    public void initialize() {

        Calendar c = Calendar.getInstance();

        int mDay = c.get(Calendar.DAY_OF_MONTH);

        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        // The name uses day of month, hour, minute and second, unpadded: day 5, hour 9, minute 7,
        // second 3 gives Log_5_9_7_3.txt. Calling initialize again switches to a new file name.
        mLogFilename = mSaveLogFilePath + File.separator + String.format("Log_%d_%d_%d_%d.txt", mDay, mHour, mMinute,
                second);

    }

    public void WriteLog(String data) {

        Calendar c = Calendar.getInstance();

        int mDay = c.get(Calendar.DAY_OF_MONTH);

        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);

        String _prefix = String.format("T_%d_%d_%d_%d:", mDay, mHour, mMinute, second);

        RandomAccessFile writer = null;

        try {
            // Mode "rw" creates the file if it is absent, and seeking to the current length makes
            // each write an append.
            writer = new RandomAccessFile(mLogFilename, "rw");

            // writing data
            writer.seek(writer.length());
            // writeBytes keeps only the low byte of each char, so text outside Latin-1 is altered.
            writer.writeBytes(_prefix + data + "\r\n");
        } catch (FileNotFoundException e2) {
            if (GatewayImpl.useDDMS) {
                Log.e(TAG, "Problem opening log file.", e2);
            }
        } catch (IOException e) {
            if (GatewayImpl.useDDMS) {
                Log.e(TAG, "Problem writing to log file.", e);
            }
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    if (GatewayImpl.useDDMS) {
                        Log.e(TAG, "Problem closing log file.", e);
                    }
                }
            }
        }
    }
}
