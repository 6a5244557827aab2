/*
 * STAND-IN for the analytics service (the real one is outside this project and not rebuilt).
 * It sends nothing: it keeps every event it is given in a list, in order, and logs it.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Analytics {
	private static Analytics instance = null;

	/** Every event sent so far (JSON text), oldest first. */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized Analytics getInstance() {
		if (instance == null)
			instance = new Analytics();
		return instance;
	}

	public void sendLog(String json) {
		events.add(json);
		Logger.info("Analytics", json);
	}

	/** Milliseconds since the epoch. */
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/** No tracking tag is known here, so always the default. */
	public String getTrackingTag(String def) {
		return def;
	}

	/** A large or extra-large screen. */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
