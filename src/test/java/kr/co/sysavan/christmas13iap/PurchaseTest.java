/*
 * Exercises buying from the main screen. start launches the app and waits for the startup queue to
 * empty, answer checks the latest alert dialog's message, presses a button and drains the main
 * looper, and text reads a TextView only when it is visible. The tests follow the free item's yes
 * and no answers and the package it completes, the preview dialog for a paid item and for the
 * banner's package, the store's confirm, cancel and failure dialogs, the warning about owned
 * items, the network check and the purchase_confirm setting. The last test calls IabSecurity
 * directly.
 */
package kr.co.sysavan.christmas13iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kr.co.sysavan.ssiap.IapManager;
import kr.co.sysavan.ssiap.security.IabSecurity;
import kr.co.sysavan.ssiap.store.AppStore;
import kr.co.sysavan.stubs.AppStart;

public class PurchaseTest extends AppTestBase {

	/** The main screen once the automatic restore at start has run and the startup queue is done. */
	static MainView start() {
		final MainView main = AppStart.launch();
		AppStart.idleUntil(() -> main.pendingTasks.isEmpty());
		return main;
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Asserts the latest alert dialog shows the message and presses its button. */
	static void answer(int message, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(string(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		// Draining the looper runs what the click posted, so the next dialog is already in place
		// when the next answer call looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of a shown TextView, null when hidden. */
	static String text(View v) {
		TextView view = (TextView) v;
		// Returning null for a hidden view lets a check tell a hidden price apart from one that is
		// shown empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void freeItemIsTakenOnYesAndCompletesThePackageItFinishes() {
		// 202..204 bought before: with the free item taken nothing of package 300 is left to buy.
		for (int id : new int[] { 202, 203, 204 })
			Utils.setBooleanPref("bought_item_" + id, true);
		MainView main = start();
		AlbumItemView free = main.bookshelfPresenter.itemViews.get(101);

		free.performClick();
		// No leaves store item 201, the free tale 101 plus 100, unbought.
		answer(R.string.store_buy_freeitem, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(DataManager.getInstance().isBought(201));

		free.performClick();
		answer(R.string.store_buy_freeitem, AlertDialog.BUTTON_POSITIVE);
		assertTrue(DataManager.getInstance().isBought(201));
		// With 201 taken, all of package 300's items are bought, so the package counts as bought
		// too.
		assertTrue(DataManager.getInstance().isBought(300));
		// A bought item's shelf view is replaced by a new one.
		assertNotSame(free, main.bookshelfPresenter.itemViews.get(101));
		// The left banner offered 300, which is bought now.
		assertNull(((ImageView) main.findViewById(R.id.iv_banner_left)).getDrawable());
		assertNull(text(main.findViewById(R.id.tv_banner_left_price)));
	}

	@Test
	public void previewOfAPaidItemBuysThroughTheStoreAndAcceptsNoUnverifiedPurchase() {
		AppConfig.bookAppIdKey = "book_app_id_tstore"; // a store's own code, which this catalogue lacks
		MainView main = start();
		main.bookshelfPresenter.itemViews.get(102).performClick();
		TalePreviewDialog preview = (TalePreviewDialog) ShadowDialog.getLatestDialog();
		assertEquals(202, preview.productInfo.id);
		// The product code is built from the app's own id although the key names another code.
		assertEquals("christmas13_googlemarket_202", preview.productInfo.productCode); // the app id serves
		// Item 202 has two preview pages and one indicator dot per page; moving to page 1 selects
		// only the second dot.
		assertEquals(2, preview.pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, preview.pageIndicator.getVisibility());
		assertEquals(2, preview.pageIndicator.getChildCount());
		preview.pager.setCurrentItem(1);
		assertTrue(preview.pageIndicator.getChildAt(1).isSelected());
		assertFalse(preview.pageIndicator.getChildAt(0).isSelected());
		assertEquals("1,900", text(preview.priceLayout.findViewById(R.id.tv_price)));
		// A plain price hides the discount row; the package in the next test shows the before and
		// after prices and no plain price.
		assertEquals(View.GONE, preview.findViewById(R.id.rl_discount_price).getVisibility());

		preview.findViewById(R.id.btn_buy).performClick();
		answer(R.string.ssiap_confirm_purchase, AlertDialog.BUTTON_POSITIVE);
		// No store purchase is queued, so the store cancels and the cancel message follows the
		// confirmation.
		answer(R.string.ssiap_canceled_purchase, AlertDialog.BUTTON_POSITIVE);

		// The store reports a purchase; without a key it fails verification and is not recorded.
		AppStore.setNextPurchase("{\"productId\":\"christmas13_googlemarket_202\"}", "c2lnbmVk");
		preview.findViewById(R.id.btn_buy).performClick();
		answer(R.string.ssiap_confirm_purchase, AlertDialog.BUTTON_POSITIVE);
		answer(R.string.ssiap_fail_etc, AlertDialog.BUTTON_POSITIVE);
		// The failed verification leaves nothing recorded and the preview open.
		assertTrue(IapManager.getInstance().getPurchasedItems().isEmpty());
		assertFalse(DataManager.getInstance().isBought(202));
		assertTrue(preview.isShowing());
	}

	@Test
	public void bannersPreviewAndBuyTheirProduct() {
		MainView main = start();
		main.findViewById(R.id.iv_banner_left).performClick();
		TalePreviewDialog preview = (TalePreviewDialog) ShadowDialog.getLatestDialog();
		// The left banner offers package 300, whose preview has three pages.
		assertEquals(300, preview.productInfo.id);
		assertEquals(3, preview.pager.getAdapter().getCount());
		assertEquals("9,900", text(preview.priceLayout.findViewById(R.id.tv_price_before)));
		assertEquals("4,900", text(preview.priceLayout.findViewById(R.id.tv_price_after)));
		assertNull(text(preview.priceLayout.findViewById(R.id.tv_price)));
		preview.findViewById(R.id.btn_close).performClick();
		assertFalse(preview.isShowing());

		assertEquals("4,900", text(main.findViewById(R.id.tv_banner_left_price)));
		// The right banner shows no price, and its direct buy button is hidden, as the start
		// checks show.
		assertNull(text(main.findViewById(R.id.tv_banner_right_price)));
		main.findViewById(R.id.iv_banner_left_directbuy_btn).performClick();
		// No on the confirmation leaves nothing bought.
		answer(R.string.ssiap_confirm_purchase, AlertDialog.BUTTON_NEGATIVE);
	}

	@Test
	public void purchaseRequestWarnsOfOwnedItemsNeedsANetworkAndFollowsTheConfirmSetting() {
		Utils.setBooleanPref("bought_item_202", true);
		MainView main = start();
		View directBuy = main.findViewById(R.id.iv_banner_left_directbuy_btn);

		directBuy.performClick();
		// Item 202 is owned and part of package 300, so the warning comes before the confirmation.
		answer(R.string.package_item_include_other_item_warning, AlertDialog.BUTTON_POSITIVE);
		answer(R.string.ssiap_confirm_purchase, AlertDialog.BUTTON_NEGATIVE);

		// With the network set to -1, the request stops after the warning with a toast, and no
		// confirmation opens.
		AppStart.setNetwork(-1);
		directBuy.performClick();
		answer(R.string.package_item_include_other_item_warning, AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.network_not_connected), ShadowToast.getTextOfLatestToast());
		// The latest alert is the warning just answered, now closed.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		AppStart.setNetwork(android.net.ConnectivityManager.TYPE_WIFI);
		// Setting purchase_confirm to False skips the confirmation, so after the warning the store
		// answers at once, here with a cancel.
		DataManager.getInstance().getConfig().values.put("purchase_confirm", "False");
		directBuy.performClick();
		answer(R.string.package_item_include_other_item_warning, AlertDialog.BUTTON_POSITIVE);
		answer(R.string.ssiap_canceled_purchase, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void iabSecurityRefusesMissingDataAndSignaturesItCannotVerify() throws Exception {
		// The check key built into IabSecurity and a message it signed.
		String key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyk8GoQYySyank3TUe4qW+mmxliPIKaR7gFCGvNAZZhVGsfEpRCE4f0OMVtD/pRKWXdYeuOS+Nh46U/TkLZQxhP9pCeNfCWTyI4j6YuoPkWHSAWTjw0zsxXNacUq7YU+7y+6EHvklDGEiEbGDvSV1caGw8pBZbI23rPhXl32vhR0ucSf5grPu3sdqkCWmZPZFh53HJXG7sZW37YNhLMDbN/Mxq9zmwsGE0pn67d9T8oJN95ROGpNPvJ1yTTrCyMz59GgSxeWuIpdmB+5eY+bU5sIUeAB6k16GsKNZXG7MKDhFBQHp6w534doai5Qp/9UWeZ+V9WUdtKvn1BLwZS30gwIDAQAB";
		String signature = "qvRZaypLBIrvyRwJdVVs4PwQtXXaX3E/l9DZx117h7qAVArUG/419I3zPRYQwv4Qyhu9F6oFQkmHuVU0iiSzO0TTtrBW1sTMS3gvI5nTC+HdrYZOhbD/aWh/jtaRmkiRMX0O1nOGEE3AbP/+yrdEatHnLuys+pfhQyVeH1Q4rQ2dfNmNHtj1ZmGMe7D/MNPusSMTBQO9Vxy1E/wYg5w58cAu/08BbFhV4KayfSIJonRJd8U1gX7M+Pdie+qQUQ4HyDl1s4uvNGG/+b60nC/0oIujWuzSL4fBDHZ74fAm/J7DgLEczAfmkn61Pjywety1NzbrbQrJwIk9Yl6Uyf1CdQ==";
		// Each call changes one thing: another key, an empty signature, a signature that is not
		// Base64, or other signed data, and every one is refused.
		assertFalse(IabSecurity.verifyPurchase(AppConfig.storeKey, "{}", signature));
		assertFalse(IabSecurity.verifyPurchase(key, "{}", ""));
		assertFalse(IabSecurity.verifyPurchase(key, "{}", "not base64!"));
		assertFalse(IabSecurity.verifyPurchase(key, "{\"productId\":\"x\"}", signature));
		// Signed by the built-in check key itself: refused as tampered.
		assertFalse(IabSecurity.verifyPurchase(key, "gorzldgkwlakffkrh", signature));
	}
}
