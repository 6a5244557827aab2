/*
 * Robolectric checks of AboutActivity: it opens on the notice page, each tab button loads its page
 * and title and is the only one selected, the portrait bar replaces the landscape one on rotation,
 * and back finishes. Its web client is expected to hand sms, tel, mailto and market links to apps
 * with the matching intents, and to leave links no app handles to the page. open() puts the device
 * on a given network and passes every tab's page URL as a "<tab>_url" extra, with url() pointing
 * each page at the test's server.
 */
package kr.co.sysavan.sspabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import kr.co.sysavan.christmas13iap.AppTestBase;
import kr.co.sysavan.christmas13iap.R;
import kr.co.sysavan.stubs.AppStart;

public class AboutActivityTest extends AppTestBase {
	/**
	 * Index by index these pair with the buttons and titles arrays in the first test.
	 */
	private static final String[] TABS = { "recommend", "notice", "staff", "ssbooks" };

	@Test
	public void aboutShowsTheNoticeAndEachTabItsPageAndTitle() {
		ActivityController<AboutActivity> controller = open(ConnectivityManager.TYPE_WIFI);
		AboutActivity about = controller.get();
		WebView web = (WebView) about.findViewById(R.id.about_web);
		assertEquals(url("notice"), shadowOf(web).getLastLoadedUrl());
		View land = about.findViewById(R.id.about_inc_bottom_layout);
		View port = about.findViewById(R.id.about_inc_bottom_layout_port);
		assertEquals(View.GONE, port.getVisibility());
		assertTrue(land.findViewById(R.id.about_btn_notice).isSelected());

		int[] buttons = { R.id.about_btn_smartbooks, R.id.about_btn_notice, R.id.about_btn_staff, R.id.about_btn_ssbooks };
		int[] titles = { R.drawable.about_title_smartbooks, R.drawable.about_title_notice, R.drawable.about_title_staff,
				R.drawable.about_title_ssbooks };
		// Clicks from the last tab back to the first, and each time checks that the tab after it
		// is no longer selected: at i = 0 that is notice, selected by the click at i = 1.
		for (int i = 3; i >= 0; i--) {
			land.findViewById(buttons[i]).performClick();
			assertEquals(url(TABS[i]), shadowOf(web).getLastLoadedUrl());
			ImageView title = (ImageView) about.findViewById(R.id.about_title);
			// getCreatedFromResId tells which drawable resource the title image was made from.
			assertEquals(titles[i], shadowOf(title.getDrawable()).getCreatedFromResId());
			assertTrue(land.findViewById(buttons[i]).isSelected());
			assertFalse(land.findViewById(buttons[(i + 1) % 4]).isSelected());
		}

		// Turned to portrait: the portrait bar shows, with the chosen tab.
		RuntimeEnvironment.setQualifiers("+port");
		// The views found before rotation are checked after it, so the same activity is expected
		// to handle the change rather than be recreated; smartbooks was the last tab clicked, so
		// it is the one selected.
		controller.configurationChange();
		assertEquals(View.VISIBLE, port.getVisibility());
		assertEquals(View.GONE, land.getVisibility());
		assertTrue(port.findViewById(R.id.about_btn_smartbooks).isSelected());
		port.findViewById(R.id.about_btn_staff).performClick();
		assertEquals(url("staff"), shadowOf(web).getLastLoadedUrl());

		about.findViewById(R.id.about_btn_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void linksOpenTheirAppsAndNoNetworkIsTold() {
		AboutActivity about = open(ConnectivityManager.TYPE_WIFI).get();
		WebView web = (WebView) about.findViewById(R.id.about_web);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A page on the server stays in the WebView and starts nothing.
		assertFalse(client.shouldOverrideUrlLoading(web, url("page")));
		assertNull(started());
		assertTrue(client.shouldOverrideUrlLoading(web, "sms:0101234"));
		assertIntent(Intent.ACTION_SENDTO, "sms:0101234", started());
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:0101234"));
		assertIntent(Intent.ACTION_CALL, "tel:0101234", started());
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
		Intent mail = started();
		assertIntent(Intent.ACTION_SENDTO, "mailto:help@example.com", mail);
		String info = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail text is expected to start with the package name and include storage details.
		assertTrue(info, info.startsWith("PkgName: " + about.getPackageName()) && info.contains("Storage: int: "));
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
		Intent other = started();
		assertIntent(Intent.ACTION_VIEW, "market://details?id=x", other);
		assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals(about.getPackageName(), other.getStringExtra(Browser.EXTRA_APPLICATION_ID));
		// From here an intent no activity resolves throws instead of being recorded as started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With no app to take them, an unknown scheme and even tel are left to the page.
		assertFalse(client.shouldOverrideUrlLoading(web, "nothing://x"));
		assertFalse(client.shouldOverrideUrlLoading(web, "tel:0101234")); // no phone: the page keeps it

		// With no network a toast says the connection failed and no page is loaded.
		about = open(-1).get();
		assertEquals(about.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((WebView) about.findViewById(R.id.about_web)).getLastLoadedUrl());
	}

	private ActivityController<AboutActivity> open(int network) {
		AppStart.setNetwork(network);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class);
		for (String tab : TABS)
			intent.putExtra(tab + "_url", url(tab));
		return Robolectric.buildActivity(AboutActivity.class, intent).setup();
	}

	private String url(String page) {
		return server.getBaseUrl() + "about/" + page + ".html";
	}

	private static Intent started() {
		// Takes the next started intent off Robolectric's list, so each call sees a new one, or
		// null when nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void assertIntent(String action, String data, Intent intent) {
		assertEquals(action, intent.getAction());
		assertEquals(Uri.parse(data), intent.getData());
	}
}
