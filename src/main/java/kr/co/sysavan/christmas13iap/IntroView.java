/*
 * Chains three steps through callbacks: an optional asset predownload, then the patch update, then
 * loading the data and starting the main screen.
 */
package kr.co.sysavan.christmas13iap;

import android.content.Intent;
import android.os.Bundle;

import kr.co.sysavan.sspatcher.PatchManager;

/**
 * Launcher: copies the bundled assets on a new version, brings the catalogue up to date, loads it
 * and opens the main screen.
 */
public class IntroView extends Utils.TransitionActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_view);

		final Runnable openMain = new Runnable() {
			@Override
			public void run() {
				// loadAll runs only after the patch update calls back, so it reads the updated
				// data; finish keeps the intro out of the back stack.
				DataManager.getInstance().loadAll();
				startActivity(new Intent(IntroView.this, MainView.class));
				finish();
			}
		};
		final Runnable fetchPatch = new Runnable() {
			@Override
			public void run() {
				PatchManager.getInstance().init(IntroView.this);
				PatchManager.getInstance().update(openMain);
			}
		};
		if (PredownloadPatcher.hasNewVersion(this)) {
			PredownloadPatcher.startPredownload(this, fetchPatch);
		} else {
			fetchPatch.run();
		}
	}
}
