/*
 * Thin static wrappers, with no state of their own, over Environment's storage folders and File's
 * space queries; paths are resolved against the data or external storage directory.
 */
package kr.co.sysavan.sspatcher;

import android.os.Environment;

import java.io.File;

/**
 * Storage folders and their sizes in bytes.
 */
public class StorageUtil {
	public static File getInternalStorageDir(String path) {
		return new File(Environment.getDataDirectory(), path);
	}

	public static File getExternalStorageDir(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	public static long getTotalSize(File dir) {
		return dir.getTotalSpace();
	}

	/** Bytes this app may still write there. */
	public static long getFreeSize(File dir) {
		return dir.getUsableSpace();
	}

	public static boolean isExternalStorageAvailable() {
		// Only MEDIA_MOUNTED counts; read-only, removed and other states report false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
