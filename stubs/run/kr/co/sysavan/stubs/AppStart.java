/*
 * The host's part of a run under Robolectric: serves the content server stand-in, plays a device
 * with a card mounted, Wi-Fi and a decoder, starts the launcher and follows it to the main screen. Used by StartApp and
 * the tests.
 */
package kr.co.sysavan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import kr.co.sysavan.christmas13iap.AppConfig;
import kr.co.sysavan.christmas13iap.DataManager;
import kr.co.sysavan.christmas13iap.DownloadManager;
import kr.co.sysavan.christmas13iap.GameFlags;
import kr.co.sysavan.christmas13iap.IntroView;
import kr.co.sysavan.christmas13iap.LocalServer;
import kr.co.sysavan.christmas13iap.MainView;
import kr.co.sysavan.christmas13iap.MusicPlayer;
import kr.co.sysavan.christmas13iap.PlaybackQueue;
import kr.co.sysavan.christmas13iap.SoundPlayer;
import kr.co.sysavan.halib.ImageManager;
import kr.co.sysavan.ssiap.IapManager;
import kr.co.sysavan.ssiap.store.AppStore;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.NetworkMonitor;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.ResourceUrls;

public class AppStart {

	public static ContentServer serve(File folder) throws IOException {
		ContentServer server = new ContentServer(folder, 0);
		server.start();
		PatchManager.serverUrl = server.getBaseUrl();
		return server;
	}

	/** Runs the main looper, its clock included, until done holds; fails after ten seconds. */
	public static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Puts the device on a network of the given type, or on none for -1. */
	public static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Forgets the process-wide state a run leaves behind, as a new process would. */
	public static void reset() throws Exception {
		LocalServer.getInstance().stopServer();
		for (Class<?> c : new Class<?>[] { DataManager.class, DownloadManager.class, PlaybackQueue.class,
				LocalServer.class, SoundPlayer.class, MusicPlayer.class, ImageManager.class, NetworkMonitor.class,
				PatchManager.class, ResourceUrls.class, IapManager.class, Analytics.class }) {
			Field field = c.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		GameFlags.musicEnabled = GameFlags.askBeforeThreeGDownload = GameFlags.downloadEnabled = true;
		AppConfig.languageCode = null;
		AppConfig.bookAppIdKey = "book_app_id";
		Field owned = AppStore.class.getDeclaredField("owned");
		owned.setAccessible(true);
		((java.util.List<?>) owned.get(null)).clear();
		Field next = AppStore.class.getDeclaredField("next");
		next.setAccessible(true);
		next.set(null, null);
	}

	/** Starts the launcher and returns the main screen it opens. */
	public static MainView launch() {
		return Robolectric.buildActivity(MainView.class, intro()).setup().get();
	}

	/** Starts the launcher and returns the Intent it opens the main screen with. */
	public static Intent intro() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// Sets native graphics' Java classes up on this thread before the image loader's threads
		// need them; they can't find them themselves.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		// The device's decoder: every sound and movie lasts ten seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		final Activity intro = Robolectric.buildActivity(IntroView.class).setup().get();
		idleUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return intro.isFinishing();
			}
		});
		return shadowOf(intro).getNextStartedActivity();
	}
}
