/*
 * Picks where the app keeps its files and copies a file from one path to another in 4096-byte
 * chunks. The external storage root is used when storage is mounted; otherwise the app's private
 * files directory is used.
 */
package com.solralio.audioreader.uniMag;

import android.content.Context;
import android.os.Environment;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Storage paths of the app and of external storage, and a file copy.
 */
public class Common {
	public static boolean isStorageExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDRootFilePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static String getApplicationPath(Context ctx) {
		return ctx.getFilesDir().getPath();
	}

	/**
	 * The storage state is read on every call, so the answer can change between calls as storage
	 * is mounted or removed.
	 */
	public static String getMyStorageFilePath(Context ctx) {
		return isStorageExist() ? getSDRootFilePath() : getApplicationPath(ctx);
	}

	/**
	 * Both streams are closed even when a read or write throws. An existing target file is
	 * overwritten, not appended to.
	 */
	public static void copyFile(String from, String to) throws IOException {
		FileInputStream in = new FileInputStream(from);
		try {
			FileOutputStream out = new FileOutputStream(to);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
