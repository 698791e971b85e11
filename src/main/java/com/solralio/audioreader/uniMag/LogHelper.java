/*
 * Routes diagnostic messages to Android logcat or to a timestamped file. Logcat output needs both
 * this instance's verbose flag and the global GatewayImpl.useDDMS switch. File output depends only
 * on the save-log flag, which can be changed at runtime.
 */
package com.solralio.audioreader.uniMag;

import android.content.Context;
import android.util.Log;

import com.solralio.pwc.GatewayImpl;

public final class LogHelper {
    private boolean mLogToFileEnabled;
    private boolean mVerbose;
    private UniMagLogFileHelper mFileLogger;

    LogHelper(boolean verboseLogging, boolean logToFile, Context ctx) {
        mLogToFileEnabled = logToFile;
        mVerbose = verboseLogging;
        // The file helper is created even when file logging is off, so enabling it later through
        // setEnableSaveLog writes to a file whose name was fixed here.
        mFileLogger = new UniMagLogFileHelper(Common.getMyStorageFilePath(ctx));
    }

    public final void debug(String tag, String message) {
        if (mVerbose && GatewayImpl.useDDMS) {
            Log.i(tag, message);
        }
    }

    public final void info(String tag, String message) {
        if (mVerbose && GatewayImpl.useDDMS) {
            Log.i(tag, message);
        }
    }

    public final void warning(String tag, String message) {
        if (mVerbose && GatewayImpl.useDDMS) {
            Log.w(tag, message);
        }
    }

    public final void error(String tag, String message, Throwable th) {

        if (mVerbose && GatewayImpl.useDDMS) {
            Log.e(tag, message, th);
        }
    }

    public final void WriteLog(String data) {
        if (mLogToFileEnabled) {
            mFileLogger.WriteLog(data);
        }
    }

    public void setEnableSaveLog(boolean saveLog) {
        mLogToFileEnabled = saveLog;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        mVerbose = verboseLogging;
    }
}
