/*
 * Exercises the main screen's dialogs and popups. Startup notices come one after another (missing
 * storage, an update offer, restore progress), and forced updates end the process. Also covered
 * are low storage, the more-apps web popup, buttons that offer another app's store page or launch
 * that app, review prompts by play count, and the back key's double-press exit. Screens are opened
 * with Robolectric from the intent AppStart.intro gives, and several tests serve an edited copy of
 * the content whose catalogue announces a newer version. The dialog helpers act on the latest
 * alert and then idle the main looper, so its effects are in place.
 */
package kr.co.sysavan.christmas13iap;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import kr.co.sysavan.stubs.AppStart;
import kr.co.sysavan.sspatcher.PatchManager;

public class NoticesTest extends AppTestBase {
	/**
	 * Prefix of the store page addresses; the last part of the app's package is appended to it.
	 */
	private static final String STORE = "https://play.google.com/store/apps/details?id=kr.co.sysavan.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Launch intent reused by open, so one test can open several main screens from it.
	 */
	private Intent next;

	@Test
	public void startupNoticesComeOneAfterAnother() throws Exception {
		// The catalogue announces version 2.0 without forcing the update.
		serveUpdate("false");
		next = AppStart.intro();
		// Storage reported as removed makes the storage notice come first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainView main = open().get();
		assertEquals(string(R.string.external_storage_not_installed), message());
		// After two idle seconds the storage notice is still the latest, so later notices wait
		// until it is dismissed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(string(R.string.external_storage_not_installed), message()); // the rest waits
		button(BUTTON_POSITIVE);
		assertEquals("A new version is available.", message());
		// Declining the update lets the queue go on to the restore progress dialog.
		button(BUTTON_NEGATIVE);
		AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ProgressDialog restore = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.info_ready_to_start), shadowOf(restore).getMessage().toString());
		// The restore dialog closes by itself once its work is done.
		AppStart.idleUntil(() -> !restore.isShowing());
		assertAttached(main);

		// Confirming the update opens its page, and the queue goes on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = open().get();
		button(BUTTON_POSITIVE);
		assertEquals(STORE + "christmas13iap", started().getDataString());
		assertAttached(main);
	}

	/** The patcher is attached: a fetch now shows its notice on the main screen. */
	private static void assertAttached(MainView main) {
		// A fetch started here puts the notice into the layout given to attach, as the last child
		// of rl_main.
		PatchManager.getInstance().update(null);
		ViewGroup layout = (ViewGroup) main.findViewById(R.id.rl_main);
		TextView notice = (TextView) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals(string(R.string.sspatcher_patcher_updating_now), notice.getText().toString());
		// The notice leaves the layout once the fetch ends.
		AppStart.idleUntil(() -> notice.getParent() == null);
	}

	@Test
	public void aForcedUpdateEndsTheAppEitherWayAndLowStorageIsTold() throws Exception {
		serveUpdate("true");
		MainView main = open().get();
		button(BUTTON_POSITIVE);
		assertEquals(STORE + "christmas13iap", started().getDataString());
		// Confirming opens the store page, and the activity is still finished and the process
		// killed.
		assertTrue(main.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));

		// Clears the recorded kill so that the next check sees only the new one.
		ShadowProcess.clearKilledProcesses();
		main = open().get();
		// Cancelling the dialog instead of pressing a button ends the app the same way, and no
		// page opens.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing() && ShadowProcess.wasKilled(Process.myPid()));
		assertNull(started());

		// A card without room (its folder gone) is told; without a saved catalogue no update is.
		deleteTree(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
		open();
		assertEquals(string(R.string.external_storage_exceed), message());
		button(BUTTON_POSITIVE);
		// The latest dialog still shows the storage text, so dismissing it showed nothing new.
		assertEquals(string(R.string.external_storage_exceed), message());
	}

	@Test
	public void moreAppsOpensOnePopupOnTheStorePage() {
		MainView main = AppStart.launch();
		ViewGroup layout = (ViewGroup) main.findViewById(R.id.rl_main);
		// Child count before the popup, to check that two taps add only one view.
		int views = layout.getChildCount();
		View moreApps = main.findViewById(R.id.btn_moreapps);
		moreApps.performClick();
		moreApps.performClick();
		assertEquals(views + 1, layout.getChildCount());
		WebView web = (WebView) layout.findViewById(R.id.wv_main);
		assertEquals(AppConfig.getMoreAppsUrl() + "_unknown?store=3&mode=1", shadowOf(web).getLastLoadedUrl());

		// While the page can go back, the back icon moves back within the page instead of closing
		// the popup.
		shadowOf(web).setCanGoBack(true);
		layout.findViewById(R.id.iv_back).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		// With no history left, back closes the popup and removes its view.
		layout.findViewById(R.id.iv_back).performClick();
		assertEquals(views, layout.getChildCount());

		// Idling lets the close finish before the popup is opened again.
		shadowOf(Looper.getMainLooper()).idle();
		moreApps.performClick();
		layout.findViewById(R.id.iv_close).performClick();
		assertEquals(views, layout.getChildCount());
	}

	@Test
	public void otherAppButtonsOfferTheInstallPageOrLaunchTheInstalledApp() {
		MainView main = open().get();
		View bodlebook = main.findViewById(R.id.btn_fong);
		// A 32-frame animation that is already running when the screen opens.
		AnimationDrawable jump = (AnimationDrawable) ((ImageView) bodlebook).getDrawable();
		assertEquals(32, jump.getNumberOfFrames());
		assertTrue(jump.isRunning());
		bodlebook.performClick();
		// Without the app installed, the negative button leads to its store page.
		button(BUTTON_NEGATIVE);
		assertEquals(STORE + "bodlebook", started().getDataString());
		jumpButton(main).performClick();
		button(BUTTON_NEGATIVE);
		assertEquals(STORE + "fong", started().getDataString());

		// Bodlebook found by its URL scheme under another package, Fong by its package name.
		IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
		scheme.addDataScheme("bodlebook");
		install("kr.co.sysavan.bodlebook.hd", scheme);
		install("kr.co.sysavan.fong", null);
		main = open().get();
		main.findViewById(R.id.btn_fong).performClick();
		// Once the app is installed, the button launches it directly, with no dialog in between.
		assertEquals("kr.co.sysavan.bodlebook.hd", started().getComponent().getPackageName());
		jumpButton(main).performClick();
		assertEquals("kr.co.sysavan.fong", started().getComponent().getPackageName());
	}

	@Test
	public void returningAfterTheFirstPlayAsksForAReviewOnce() {
		ActivityController<MainView> controller = open();
		MainView main = controller.get();
		// One play since the last check arms the review question for the next resume.
		main.setPlayCount(1);
		controller.pause().resume();
		assertEquals(string(R.string.alert_msg_review), message());
		button(BUTTON_POSITIVE);
		// Yes opens this app's market page and marks the review as done.
		assertEquals("market://details?id=" + main.getPackageName(), started().getDataString());
		assertTrue(main.isDoneToReview());
		main.setPlayCount(20);
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		controller.pause().resume();
		// Once the review is done, even twenty plays bring no new question.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void reviewIsArmedOnEveryTwentiethPlayAndLaterPutsItOff() {
		ActivityController<MainView> controller = open();
		MainView main = controller.get();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.setPlayCount(19);
		controller.pause().resume();
		// 19 plays bring no question.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		main.setPlayCount(40);
		controller.pause().resume();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.alert_msg_review), message());
		// No puts the question off: the next resume asks nothing and the review stays undone.
		button(BUTTON_NEGATIVE);
		controller.pause().resume();
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(main.isDoneToReview());
	}

	@Test
	public void backTwiceWithinThreeSecondsEndsTheApp() {
		MainView main = AppStart.launch();
		// The first back only warns with a toast.
		back(main);
		assertEquals(string(R.string.exit_program), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backReArmsAfterThreeSecondsAndOnlyClosesTheRestorePopup() {
		MainView main = AppStart.launch();
		back(main);
		// After three seconds the first press has expired, so the second one warns again instead
		// of ending the app.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		back(main);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		main.findViewById(R.id.btn_restore).performClick();
		android.widget.PopupWindow popup = main.restorePopup.popupWindow;
		assertTrue(popup.isShowing());
		// With the restore popup showing, back only closes it: no toast and no exit.
		back(main);
		assertFalse(popup.isShowing());
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
	}

	/** A main screen as the launcher opens it; several can be opened from one launch. */
	private ActivityController<MainView> open() {
		// Built on first use and reused by every later open in the same test.
		if (next == null)
			next = AppStart.intro();
		// setup takes the activity through create, start and resume, so its startup notices
		// appear.
		return Robolectric.buildActivity(MainView.class, next).setup();
	}

	/** Serves a copy of the sample content whose catalogue announces version 2.0. */
	private void serveUpdate(String force) throws Exception {
		Path from = new File("stubs/content").toPath(), to = tmp.getRoot().toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			// Folders are made from each file's parent, so the copy holds only folders that
			// contain files.
			for (Path path : (Iterable<Path>) paths::iterator)
				if (!Files.isDirectory(path))
					Files.copy(path, Files.createDirectories(to.resolve(from.relativize(path)).getParent())
							.resolve(path.getFileName()));
		}
		Path patch = to.resolve("christmas13/patch.json");
		// Plain text replacements: the catalogue must contain "v": "1.0" and the force_update
		// entry written exactly this way, or nothing changes.
		String text = new String(Files.readAllBytes(patch), "UTF-8").replace("\"v\": \"1.0\"", "\"v\": \"2.0\"")
				.replace("\"force_update\", \"v\": \"false\"", "\"force_update\", \"v\": \"" + force + "\"");
		Files.write(patch, text.getBytes("UTF-8"));
		server.stop();
		// Serves the temporary folder, which holds the edited catalogue.
		server = AppStart.serve(tmp.getRoot());
	}

	private static void install(String packageName, IntentFilter filter) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Each installed app gets one activity named <package>.Main with a launcher filter.
		ComponentName activity = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(activity);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(activity, launcher);
		if (filter != null)
			pm.addIntentFilterForActivity(activity, filter);
	}

	private static void deleteTree(File file) {
		// listFiles gives null for plain files and missing paths, so the recursion stops there.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		file.delete();
	}

	/** The jump button beside the free row. */
	private static View jumpButton(MainView main) {
		// Relies on the panel's layout: the jump button is its second child.
		return ((ViewGroup) main.findViewById(R.id.rl_panel_mid)).getChildAt(1);
	}

	private static void back(MainView main) {
		// Only a key-down is sent; the looper is then idled so that the toast or popup change has
		// happened before any check.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
