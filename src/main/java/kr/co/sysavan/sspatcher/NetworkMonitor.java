/*
 * Tells which kind of network the device is on, from a process-wide singleton that must get a
 * Context through init before getNetworkState can answer anything but None. A connected network is
 * checked first, and airplane mode only after that. PatchManager reads the state through
 * getInstance to tell airplane mode apart from a plain network failure.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

/**
 * The kind of network the device is on now.
 */
public class NetworkMonitor {
	public enum NetworkState {
		Wifi, ThreeG, Airplane, None
	}

	private static NetworkMonitor instance = null;

	private Context context = null;

	public static synchronized NetworkMonitor getInstance() {
		if (instance == null)
			instance = new NetworkMonitor();
		return instance;
	}

	public void init(Context context) {
		// Only the application context is kept, so this process-wide object never holds on to the
		// activity that called init.
		this.context = context.getApplicationContext();
	}

	/**
	 * A connected network wins, so Wi-Fi turned on in airplane mode counts as Wifi. Mobile
	 * networks are ThreeG, every other connected type Wifi.
	 */
	public NetworkState getNetworkState() {
		// Before init there is no context to ask, so every query reports None.
		if (context == null)
			return NetworkState.None;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info != null && info.isConnected())
			return info.getType() == ConnectivityManager.TYPE_MOBILE ? NetworkState.ThreeG : NetworkState.Wifi;
		// Reached only with no connected network; a missing setting reads as 0, which means off.
		if (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0)
			return NetworkState.Airplane;
		return NetworkState.None;
	}
}
