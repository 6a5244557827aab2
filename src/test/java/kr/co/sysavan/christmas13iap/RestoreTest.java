/*
 * Exercises the restore popup and the automatic restore at start. open runs a click or key, checks
 * the popup is showing and returns its content. closedBy runs a closer, drains the looper and
 * requires both a hidden window and a cleared main.restorePopup. progress reads the latest dialog
 * as a ProgressDialog with the given message. The tests cover a manual restore without history,
 * each way of closing, the single automatic restore and an owned purchase that fails verification.
 */
package kr.co.sysavan.christmas13iap;

import static kr.co.sysavan.christmas13iap.PurchaseTest.answer;
import static kr.co.sysavan.christmas13iap.PurchaseTest.start;
import static kr.co.sysavan.christmas13iap.PurchaseTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import kr.co.sysavan.ssiap.IapManager;
import kr.co.sysavan.ssiap.store.AppStore;
import kr.co.sysavan.stubs.AppStart;

public class RestoreTest extends AppTestBase {

	/** Opens the restore popup with the view or key given and returns its content. */
	private static View open(MainView main, Runnable opener) {
		opener.run();
		assertTrue(main.restorePopup.popupWindow.isShowing());
		return main.restorePopup.popupWindow.getContentView();
	}

	private static void closedBy(MainView main, Runnable closer) {
		// The popup is kept here because closing it sets main.restorePopup to null.
		RestorePopup popup = main.restorePopup;
		closer.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popup.popupWindow.isShowing());
		assertNull(main.restorePopup);
	}

	private static ProgressDialog progress(int message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(string(message), shadowOf((ProgressDialog) dialog).getMessage().toString());
		return (ProgressDialog) dialog;
	}

	@Test
	public void restorePopupRestoresOnRequestAndClosesEveryWay() {
		final MainView main = start();
		final View button = main.findViewById(R.id.btn_restore);
		final KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		final View popup = open(main, button::performClick);
		popup.findViewById(R.id.iv_restore).performClick();
		// Starting a restore hides the popup at once and shows the progress dialog.
		final ProgressDialog progress = progress(R.string.ssiap_check_bought_history);
		assertFalse(main.restorePopup.popupWindow.isShowing());
		// Waits for the result dialog to replace the progress dialog.
		AppStart.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		answer(R.string.restore_all_success_but_nohistory, AlertDialog.BUTTON_POSITIVE);
		assertFalse(progress.isShowing());

		final View p1 = open(main, () -> main.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		closedBy(main, () -> p1.findViewById(R.id.iv_close).performClick());
		final View p2 = open(main, button::performClick);
		closedBy(main, () -> p2.findViewById(R.id.vw_bg).performClick());
		open(main, button::performClick);
		closedBy(main, () -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		open(main, button::performClick);
		// The menu key opens the popup when it is closed and closes it when it is open.
		closedBy(main, () -> main.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
	}

	@Test
	public void automaticRestoreRunsOnceAfterStartThenLetsTheStartupQueueGoOn() {
		MainView main = AppStart.launch();
		assertEquals(1, main.pendingTasks.size()); // the patcher's attach waits for the restore
		// No progress dialog at 1400 ms and one by 1500 ms, so the restore starts between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ProgressDialog progress = progress(R.string.info_ready_to_start);
		AppStart.idleUntil(() -> main.pendingTasks.isEmpty());
		assertFalse(progress.isShowing());
		// The restored flag persists, which is why the next launch queues no restore.
		assertTrue(IapManager.getInstance().isRestored());
		main.finish();

		// Restored already: the next start queues no restore.
		assertTrue(AppStart.launch().pendingTasks.isEmpty());
	}

	@Test
	public void anOwnedPurchaseThatFailsVerificationIsNotRestored() {
		// The store reports an owned purchase whose signature cannot be verified, so start's
		// automatic restore does not mark the app restored.
		AppStore.addOwnedPurchase("{\"productId\":\"christmas13_googlemarket_202\"}", "c2lnbmVk");
		MainView main = start();
		assertFalse(IapManager.getInstance().isRestored());

		View popup = open(main, main.findViewById(R.id.btn_restore)::performClick);
		popup.findViewById(R.id.iv_restore).performClick();
		AppStart.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// Restoring by hand fails as well and records no item.
		answer(R.string.ssiap_fail_restore, AlertDialog.BUTTON_POSITIVE);
		assertTrue(IapManager.getInstance().getRestoredItems().isEmpty());
		assertFalse(DataManager.getInstance().isBought(202));
		assertFalse(IapManager.getInstance().isRestored());
	}
}
