/*
 * Runs once per process before any activity: fills the AppConfig fields first, then hands the
 * application context to the shared managers and preloads two sound effects, so later screens can
 * use them without further setup.
 */
package kr.co.sysavan.christmas13iap;

import android.app.Application;

import kr.co.sysavan.ssiap.IapManager;
import kr.co.sysavan.sspatcher.NetworkMonitor;
import kr.co.sysavan.sspatcher.ResourceUrls;

/**
 * Sets the process-wide singletons and settings going before any activity starts.
 */
public class ChristmasApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AppConfig.bookId = "christmas13iap";
		AppConfig.deviceKey = "christmas13";
		AppConfig.bookName = getPackageName();
		AppConfig.iapManager = IapManager.StoreType.GoogleStoreV3;

		Utils.setApplication(this);
		DataManager.getInstance().setApplication(this);
		DownloadManager.getInstance().setApplication(this);
		ResourceUrls.getInstance().init(this);
		NetworkMonitor.getInstance().init(this);
		MusicPlayer.init(this);
		SoundPlayer.getInstance().init(this);
		// The same id serves as both the resource and the key, and the key is what playSound is
		// later called with.
		SoundPlayer.getInstance().loadResource(R.raw.mainbutton, R.raw.mainbutton);
		SoundPlayer.getInstance().loadResource(R.raw.balloon, R.raw.balloon);
	}
}
