/*
 * Drives the movie screen end to end on Robolectric's main looper. onDisk copies tale packages
 * into the download folder and records their store items as bought, and a click on a shelf item
 * starts the movie activity. open builds that activity by hand and announces its surface. play
 * waits until the screen's player is prepared with the local server's URL for the tale, feeds it a
 * picture size and waits for the Play state. The tests then check the served bytes, the control
 * bars, seeking, the next item of the category, resuming after a stop and closing at the end.
 */
package kr.co.sysavan.christmas13iap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import kr.co.sysavan.stubs.AppStart;
import kr.co.sysavan.sspatcher.ResourceUrls;

public class PlayTest extends AppTestBase {

	@Test
	public void aBoughtItemOnDiskPlaysItsCategoryFromTheLocalServerWithWorkingControls() throws Exception {
		onDisk(102, 103, 105);
		Files.copy(new File(BOOKS, "book104.zip").toPath(), // on disk but not bought: left out
				ResourceUrls.getInstance().getFile(AppConfig.bookId, "books_book104.zip").toPath());
		MainView main = AppStart.launch();
		DataManager.getInstance().storeOrder.add(0, 999); // listed without a tale: left out
		// Clicking 103 counts one play and sets showReview, and it queues the MovieView intent
		// that open picks up.
		main.bookshelfPresenter.itemViews.get(103).performClick();
		assertEquals(1, main.getPlayCount());
		assertTrue(main.showReview);

		// open has to run before play: it announces the surface the screen draws on, and play then
		// waits for the screen's prepared player.
		ActivityController<MovieView> controller = open(main);
		final MovieView movie = controller.get();
		final ImageView shot = (ImageView) movie.findViewById(R.id.iv_screenshot);
		// The screenshot is shown while the movie loads and hidden once it plays; the second test
		// shows it stays invisible when the package has none.
		AppStart.idleUntil(() -> shot.getVisibility() == View.VISIBLE);
		assertNotNull(shot.getDrawable());
		MediaPlayer player = play(movie, 103);
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, movie.findViewById(R.id.rl_control).getVisibility());
		AppStart.idleUntil(() -> shot.getVisibility() == View.INVISIBLE);

		// The local server answers a range of the movie out of the package.
		HttpURLConnection range = (HttpURLConnection) new URL(movieUrl(103)).openConnection();
		range.setRequestProperty("Range", "bytes=100-");
		// 206 is HTTP Partial Content, so the server honoured the Range header instead of sending
		// the whole body.
		assertEquals(206, range.getResponseCode());
		try (ZipFile zip = new ZipFile(new File(BOOKS, "book103.zip")); InputStream in = range.getInputStream()) {
			byte[] entry = zip.getInputStream(zip.getEntry("song.mp4")).readAllBytes();
			// The body must equal the unpacked song.mp4 entry from offset 100 to its end, not raw
			// bytes of the zip file.
			assertArrayEquals(Arrays.copyOfRange(entry, 100, entry.length), in.readAllBytes());
		}

		idle(3000); // the bars hide themselves, and taps on them are ignored; the time follows the movie
		SeekBar seek = (SeekBar) movie.findViewById(R.id.sb_current_playpos);
		// The bar counts seconds: after 3000 ms the progress is at least 3, and the time label is
		// the same number formatted as 00:ss.
		assertEquals(10, seek.getMax());
		assertTrue(seek.getProgress() >= 3);
		assertEquals(String.format("00:%02d", seek.getProgress()),
				((TextView) movie.findViewById(R.id.tv_current_playtime)).getText().toString());
		assertEquals(View.INVISIBLE, movie.findViewById(R.id.rl_control).getVisibility());
		assertEquals(View.INVISIBLE, movie.findViewById(R.id.rl_navi_control).getVisibility());
		// The bars are hidden, so this click is ignored and the player keeps playing.
		movie.findViewById(R.id.iv_pause).performClick();
		assertTrue(player.isPlaying());
		View touch = movie.findViewById(R.id.rl_touch);
		// A press on the touch layer shows iv_touch and the release hides it with GONE.
		touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
		assertEquals(View.VISIBLE, movie.findViewById(R.id.iv_touch).getVisibility());
		touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 200, 0));
		assertEquals(View.GONE, movie.findViewById(R.id.iv_touch).getVisibility());
		idle(1000); // the bars are back
		assertEquals(View.VISIBLE, movie.findViewById(R.id.rl_control).getVisibility());
		movie.findViewById(R.id.iv_pause).performClick();
		assertFalse(player.isPlaying());
		movie.findViewById(R.id.iv_play).performClick();
		assertTrue(player.isPlaying());

		// Aims at 80% of the track between the paddings; with width 500 and paddings of 10 that is
		// 10 + 480 * 8 / 10 = 394. On a bar of 10 this gives progress 8, which reaches the player
		// as a pending seek of 8000 ms.
		int x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * 8 / 10;
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
		assertEquals(8000, shadowOf(player).getPendingSeek());

		// At the end the category plays on: 104 is not bought, 105 is a song, so 103 is followed by 102.
		AppStart.idleUntil(() -> movie.getPlayer().getPlayer() != player);
		play(movie, 102);
		tap(movie); // the bars are hidden again by now
		movie.findViewById(R.id.iv_home).performClick();
		// The home button finishes the movie screen.
		assertTrue(movie.isFinishing());

		// With this exception registered, the shadow player throws when given the path, and
		// playPath has to turn that into false instead of throwing.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/none.mp4"), new FileNotFoundException());
		assertFalse(movie.getPlayer().playPath("/none.mp4"));
	}

	@Test
	public void theFreeItemPlaysAloneResumesWhereItWasAndClosesAtItsEnd() throws Exception {
		onDisk(101);
		MainView main = AppStart.launch();
		// Its package lacks the screenshot: the movie plays all the same.
		try (ZipFile from = new ZipFile(new File(BOOKS, "book101.zip"));
				ZipOutputStream to = new ZipOutputStream(new FileOutputStream(
						ResourceUrls.getInstance().getFile(AppConfig.bookId, "books_book101.zip")))) {
			// The rewritten package keeps only song.mp4.
			to.putNextEntry(new ZipEntry("song.mp4"));
			from.getInputStream(from.getEntry("song.mp4")).transferTo(to);
		}
		main.bookshelfPresenter.itemViews.get(101).performClick();

		ActivityController<MovieView> controller = open(main);
		final MovieView movie = controller.get();
		MediaPlayer first = play(movie, 101);
		idle(3000);
		// Stops the screen before reading the position, so saved is the position from which it
		// should resume.
		controller.pause().stop();
		int saved = first.getCurrentPosition();
		assertTrue(saved >= 3000);
		// Restarting builds a new player, which must begin at or after the saved position.
		controller.restart().resume();
		AppStart.idleUntil(() -> movie.getPlayer().getPlayer() != first);
		MediaPlayer again = play(movie, 101);
		assertTrue(again.getCurrentPosition() >= saved);
		assertEquals(View.INVISIBLE, movie.findViewById(R.id.iv_screenshot).getVisibility());

		// With a single free item there is nothing to follow, so the screen finishes at the end of
		// the movie.
		AppStart.idleUntil(() -> movie.isFinishing());
		assertEquals(again, movie.getPlayer().getPlayer()); // nothing else played
	}

	/**
	 * Source packages, read relative to the working directory.
	 */
	private static final File BOOKS = new File("stubs/content/christmas13/books");

	/** The tales' store items were bought and their packages downloaded in an earlier run. */
	private static void onDisk(int... ids) throws Exception {
		for (int id : ids) {
			// An item's store id is its tale id plus 100; tale 103 is store item 203.
			DownloadTest.bought(id + 100);
			// Files.copy throws if the target already exists, so each id can be put on disk only
			// once per test.
			Files.copy(new File(BOOKS, "book" + id + ".zip").toPath(),
					ResourceUrls.getInstance().getFile(AppConfig.bookId, "books_book" + id + ".zip").toPath());
		}
	}

	/** Opens the movie screen the main screen started; its window has the focus and its surface is there at once. */
	private static ActivityController<MovieView> open(MainView main) {
		// getNextStartedActivity removes the intent it returns, so open can take each started
		// screen only once.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(MovieView.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume; the window focus is then reported as the screen
		// would receive it on a device.
		ActivityController<MovieView> controller = Robolectric.buildActivity(MovieView.class, intent).setup()
				.windowFocusChanged(true);
		ShadowSurfaceView surface = Shadow.extract(controller.get().findViewById(R.id.movie));
		ShadowSurfaceView.FakeSurfaceHolder holder = surface.getFakeSurfaceHolder();
		// The fake holder calls no callbacks by itself, so surfaceCreated is sent to each
		// registered callback here.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		return controller;
	}

	/**
	 * Waits for the movie of the tale to be loaded from the local server, lets the decoder report its
	 * picture size (a device's does after prepare, Robolectric's doesn't) and waits for its first frame.
	 */
	private static MediaPlayer play(final MovieView movie, int id) throws Exception {
		AppStart.idleUntil(() -> movie.getPlayer().getPlayer() != null
				&& shadowOf(movie.getPlayer().getPlayer()).isPrepared());
		MediaPlayer player = movie.getPlayer().getPlayer();
		// The player must be reading this tale's song.mp4 through the local server, which proves
		// which item is playing.
		assertEquals(DataSource.toDataSource(movieUrl(id)), shadowOf(player).getDataSource());
		// The listener sits in a private field of MediaPlayer, so reflection is the only way to
		// call the one the screen registered.
		Field size = MediaPlayer.class.getDeclaredField("mOnVideoSizeChangedListener");
		size.setAccessible(true);
		((MediaPlayer.OnVideoSizeChangedListener) size.get(player)).onVideoSizeChanged(player, 640, 360);
		AppStart.idleUntil(() -> movie.getState() == MovieView.PlaybackState.Play);
		return player;
	}

	/** Touches the screen, which brings hidden bars back. */
	private static void tap(MovieView movie) {
		View touch = movie.findViewById(R.id.rl_touch);
		touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 200, 0));
		idle(1000);
	}

	private static String movieUrl(int id) {
		// The URL of the song.mp4 entry inside the package books_book<id>.zip.
		return LocalServer.getInstance().buildUrl("books_book" + id + ".zip", "song.mp4");
	}

	private static void idle(long ms) {
		// idleFor moves the main looper's clock on and runs what was posted for that time, such as
		// hiding the bars.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
