/*
 * Thin wrappers over android.util.Log that pass the tag and message through unchanged;
 * logException makes the same call as the three-argument error.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

/**
 * Log calls of the app, over android.util.Log.
 */
public class Logger {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Logs the throwable's stack trace along with the message.
	 */
	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void logException(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
