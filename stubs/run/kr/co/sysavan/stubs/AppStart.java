/*
 * The host's part of a run under Robolectric: serves the content server stand-in, plays a device
 * with a card mounted and a decoder, starts the launcher and follows it to the main screen. Used by StartApp and
 * the tests.
 */
package kr.co.sysavan.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import kr.co.sysavan.christmas13iap.IntroView;
import kr.co.sysavan.christmas13iap.MainView;
import kr.co.sysavan.sspatcher.PatchManager;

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

	/** Starts the launcher and returns the main screen it opens. */
	public static MainView launch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
		Intent next = shadowOf(intro).getNextStartedActivity();
		return Robolectric.buildActivity(MainView.class, next).setup().get();
	}
}
