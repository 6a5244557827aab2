/*
 * Checks the main screen the launcher opens and the intro's fallback when the catalogue fetch
 * fails. The first test counts shelf items and filler boxes by their position, checks the banners,
 * the scroll-to-top button and the sounds. The second test removes the server and DataManager's
 * singleton and expects the saved catalogue to be loaded again. field reads private fields by
 * reflection, and track uses it to reach the player of a MusicPlayer track through its tracks map,
 * keyed by raw resource id.
 */
package kr.co.sysavan.christmas13iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import kr.co.sysavan.halib.SSImageButton;
import kr.co.sysavan.halib.SSImageView;
import kr.co.sysavan.stubs.AppStart;

public class StartTest extends AppTestBase {

	@Test
	public void launcherOpensTheMainScreenWithTheCatalogueOnItsShelves() throws Exception {
		MainView main = AppStart.launch();

		ViewGroup shelf = (ViewGroup) main.findViewById(R.id.rl_panel_mid);
		// Views above y 249 belong to the free row; image views at or below it in song rows are
		// filler boxes.
		int items = 0, boxes = 0, freeRowItems = 0;
		for (int i = 0; i < shelf.getChildCount(); i++) {
			View child = shelf.getChildAt(i);
			if (child instanceof AlbumItemView) {
				items++;
				if (child.getTop() < 249)
					freeRowItems++;
			} else if (child instanceof SSImageView && child.getTop() >= 249) {
				boxes++;
			}
		}
		assertEquals(8, items);
		assertEquals(1, freeRowItems);
		// Song rows are filled up to five: two kr songs leave three boxes, one en song four.
		assertEquals(7, boxes);
		// Child 1 is the jump button, which must have a click listener.
		assertTrue(shelf.getChildAt(1).hasOnClickListeners()); // the jump button

		SSImageButton left = (SSImageButton) main.findViewById(R.id.iv_banner_left);
		assertNotNull(left.getDrawable());
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_banner_left_directbuy_btn).getVisibility());
		assertEquals("4,900", ((TextView) main.findViewById(R.id.tv_banner_left_price)).getText().toString());
		assertNotNull(((SSImageButton) main.findViewById(R.id.iv_banner_right)).getDrawable());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_banner_right_directbuy_btn).getVisibility());

		View top = main.findViewById(R.id.iv_scroll_to_top);
		assertEquals(View.INVISIBLE, top.getVisibility());
		// Scrolling down 400 shows the scroll-to-top button.
		main.findViewById(R.id.sv_main).scrollTo(0, 400);
		assertEquals(View.VISIBLE, top.getVisibility());

		assertTrue(((MediaPlayer) track(R.raw.bgm)).isPlaying());
		main.findViewById(R.id.btn_moreapps).performClick();
		// The button's click sound is checked on SoundPlayer's private SoundPool.
		assertTrue(shadowOf((SoundPool) field(SoundPlayer.getInstance(), "soundPool")).wasResourcePlayed(R.raw.mainbutton));
	}

	@Test
	public void aFailedFetchKeepsTheSavedCatalogueAndTellsTheUser() throws Exception {
		AppStart.launch().finish();
		// The first launch saved the catalogue; with the server stopped and DataManager's
		// singleton cleared, the intro has to fetch again and fail.
		server.stop();
		Field instance = DataManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);

		final IntroView intro = org.robolectric.Robolectric.buildActivity(IntroView.class).setup().get();
		AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.sspatcher_network_not_available), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.idleUntil(() -> intro.isFinishing());
		// The intro closes after the network message is answered, and all 8 tales come from the
		// saved catalogue.
		assertEquals(8, DataManager.getInstance().tales.size());
	}

	private static String string(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	private static Object track(int id) throws Exception {
		Map<?, ?> tracks = (Map<?, ?>) field(MusicPlayer.getInstance(), "tracks");
		// Keyed by raw resource id; each track holds its MediaPlayer in a private player field.
		return field(tracks.get(id), "player");
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
