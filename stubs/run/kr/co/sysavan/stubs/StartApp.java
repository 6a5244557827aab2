/*
 * Starts the app under Robolectric with the content server stand-in and writes a picture of the
 * main screen to target/main-screen.png, and scrolled down to
 * target/main-screen-scrolled.png. Not a test: the README's start
 * command runs it by name.
 */
package kr.co.sysavan.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import kr.co.sysavan.christmas13iap.MainView;
import kr.co.sysavan.christmas13iap.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		ContentServer server = AppStart.serve(new File("stubs/content"));
		try {
			MainView main = AppStart.launch();
			View screen = main.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			// The first drawing starts the images loading; the second shows them.
			screen.draw(new Canvas(bitmap));
			long end = System.currentTimeMillis() + 1000;
			AppStart.idleUntil(() -> System.currentTimeMillis() > end);
			save(screen, bitmap, "target/main-screen.png");
			main.findViewById(R.id.sv_main).scrollTo(0, 400);
			AppStart.idleUntil(() -> true);
			// Drawing by hand has no frame clock, so the scroll-to-top button's fade is shown ended.
			main.findViewById(R.id.iv_scroll_to_top).clearAnimation();
			save(screen, bitmap, "target/main-screen-scrolled.png");
		} finally {
			server.stop();
		}
	}

	private static void save(View screen, Bitmap bitmap, String path) throws Exception {
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("main screen: " + path);
	}
}
