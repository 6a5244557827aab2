/*
 * Downloads this device's JSON catalogue from the server and walks it for file entries. Each local
 * file that is missing or has the wrong size is fetched, and only then is the saved catalogue
 * replaced, so a run that stops halfway never leaves a catalogue that points at absent files.
 * update runs fetch on TaskExecutor's shared pool. While it runs, a notice shows in whatever
 * layout attach gave, and the outcome is reported through a dialog on the activity from init.
 * reload and getUpdateInfo read the same saved file; getUpdateInfo turns its "config" entries into
 * version, message, URL and force flags.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.christmas13iap.AppConfig;
import kr.co.sysavan.christmas13iap.ConfigMap;
import kr.co.sysavan.christmas13iap.DataManager;
import kr.co.sysavan.christmas13iap.R;

/**
 * Keeps the catalogue (patch.json, saved as ResourceUrls.getLocalPath("patch.json")) and the files
 * it lists current from the content server at serverUrl + AppConfig.deviceKey + "/patch.json".
 */
public class PatchManager {
	/** The content server's base URL, ending with "/". Runs and tests point it elsewhere. */
	public static String serverUrl = "http://localhost:8080/";
	/**
	 * Serves both as the file name on the server and as the local name under the patch folder.
	 */
	public static final String PATCH_NAME = "patch.json";

	/** data: the saved catalogue's text, "{}" when there is none. */
	public static class Patch {
		public String data = "{}";
	}

	public static class UpdateInfo {
		public double latestVersion = -1; // -1 when unknown
		public String message = "", url = "";
		public boolean forceUpdate = false;
	}

	private static PatchManager instance = null;
	private Activity activity = null;
	/**
	 * reload replaces this object whole, while a successful fetch only updates its data in place;
	 * a Patch taken earlier from getCurrentPatch sees the in-place change but not a reload.
	 */
	private Patch currentPatch = new Patch();
	/**
	 * True from update's start until its result arrives; showNotice adds the notice only while
	 * this is set, so attaching a layout during a fetch shows it and attaching afterwards does
	 * not.
	 */
	private boolean updating = false;
	/**
	 * The layout last given to attach, where the notice goes; detach of that same layout sets it
	 * back to null.
	 */
	private RelativeLayout layout = null;
	/**
	 * The notice view while it is on screen, else null; while it is non-null, showNotice does not
	 * add a second one.
	 */
	private TextView notice = null;

	public static synchronized PatchManager getInstance() {
		if (instance == null)
			instance = new PatchManager();
		return instance;
	}

	/** Binds the patcher to the screen that shows its dialogs and opens the update page. */
	public void init(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Fetches the catalogue and every file it lists (but the "book_data" packages) that is missing
	 * or of another size, then saves the catalogue. On a failure the saved catalogue stays, the
	 * bound activity tells the user, and onFinished runs when that message is dismissed. Otherwise
	 * onFinished runs on the main thread as soon as the fetch ends.
	 */
	public void update(final Runnable onFinished) {
		// Must be set before showNotice, which shows nothing unless a fetch is under way.
		updating = true;
		showNotice();
		new BackgroundTask<Long, Void, Integer>() {
			@Override
			protected Integer doInBackground(Long... params) {
				// fetch catches its exceptions and returns them as a message id, so nothing is
				// thrown out of the background step.
				return fetch();
			}

			@Override
			protected void onPostExecute(Integer error) {
				// Cleared before hideNotice so that a later attach does not bring the notice back.
				updating = false;
				hideNotice();
				// Wrapping onFinished as a dismiss listener lets one path serve both outcomes: it
				// is called directly on success, or when the user closes the error dialog.
				DialogInterface.OnDismissListener finish = new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (onFinished != null)
							onFinished.run();
					}
				};
				// With no activity, or one that is finishing, no dialog is shown: the error is
				// dropped and onFinished runs at once.
				if (error == 0 || activity == null || activity.isFinishing())
					finish.onDismiss(null);
				else
					new AlertDialog.Builder(activity).setMessage(error)
							.setPositiveButton(R.string.sspatcher_dlg_confirm, null)
							.setOnDismissListener(finish).show();
			}
		}.executeOnExecutor(TaskExecutor.getDefault());
	}

	/** 0 on success, else the string id of the message for the user. */
	private int fetch() {
		// The catalogue is downloaded to a sibling ".new" file, so the saved catalogue stays
		// untouched until every listed file is in place.
		File saved = new File(ResourceUrls.getInstance().getLocalPath(PATCH_NAME));
		File fetched = new File(saved.getPath() + ".new");
		// error is moved forward before each step, so an exception leaves the id of the step that
		// failed. The download or read gives network_not_available, the JSON parse gives
		// file_invalid, and a file fetch that throws or the final rename gives
		// file_not_downloaded.
		int error = R.string.sspatcher_network_not_available;
		try {
			download(serverUrl + AppConfig.deviceKey + "/" + PATCH_NAME, fetched);
			String text = new String(Files.readAllBytes(fetched.toPath()), "UTF-8");
			error = R.string.sspatcher_network_file_invalid;
			JSONObject json = new JSONObject(text);
			error = R.string.sspatcher_network_file_not_downloaded;
			int result = fetchFiles(json);
			// An error returned by fetchFiles wins; with none, the catalogue is renamed into
			// place, and a failed rename keeps file_not_downloaded.
			error = result != 0 ? result : fetched.renameTo(saved) ? 0 : error;
			if (error == 0)
				currentPatch.data = text;
		} catch (SocketTimeoutException e) {
			Logger.logException("PatchManager", "", e);
			error = R.string.sspatcher_network_timeout;
		} catch (Exception e) {
			Logger.logException("PatchManager", "", e);
		}
		// Runs on every path; after a successful rename the .new file no longer exists and this
		// does nothing.
		fetched.delete();
		// Only the generic network error is refined: getNetworkState gives Airplane only when
		// nothing is connected, so the user is told about airplane mode instead.
		if (error == R.string.sspatcher_network_not_available
				&& getNetworkType() == NetworkMonitor.NetworkState.Airplane)
			error = R.string.sspatcher_network_airplane;
		return error;
	}

	/** Objects with "url" and "checksum" are files; nothing under a "book_data" key is looked at. */
	private int fetchFiles(Object node) throws JSONException, IOException {
		int error = 0;
		if (node instanceof JSONArray) {
			JSONArray array = (JSONArray) node;
			for (int i = 0; i < array.length() && error == 0; i++)
				error = fetchFiles(array.get(i));
		} else if (node instanceof JSONObject) {
			JSONObject object = (JSONObject) node;
			if (object.has("url") && object.has("checksum")) {
				String url = object.getString("url");
				// A missing or zero size means only presence is checked, and an existing file is
				// kept whatever its length.
				long size = object.optLong("size", 0);
				// The local name comes from DataManager.extractBookName of the URL, so two URLs
				// that give the same name share one file.
				File local = new File(ResourceUrls.getInstance().getLocalPath(DataManager.extractBookName(url)));
				if (!local.isFile() || (size > 0 && local.length() != size)) {
					// Downloads go to a ".part" file that is renamed only once it is whole, so a
					// cut-off transfer never replaces the local file.
					File part = new File(local.getPath() + ".part");
					download(url, part);
					// A known size that the part does not match, or a failed rename, deletes the
					// part and returns file_invalid; an exception from download instead goes up to
					// fetch.
					if ((size > 0 && part.length() != size) || !part.renameTo(local)) {
						part.delete();
						return R.string.sspatcher_network_file_invalid;
					}
				}
			}
			// An object that is itself a file entry is still searched for nested entries; the loop
			// stops as soon as a child reports an error.
			for (Iterator<String> keys = object.keys(); keys.hasNext() && error == 0;) {
				String key = keys.next();
				if (!key.equals("book_data"))
					error = fetchFiles(object.get(key));
			}
		}
		return error;
	}

	private static void download(String url, File target) throws IOException {
		// The target's folders are created first, because FileOutputStream does not create them.
		ResourceUrls.getInstance().prepareFile(target.getPath());
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Ten-second connect and read timeouts raise SocketTimeoutException, which fetch
			// reports as a timeout.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setUseCaches(false);
			// Any final status but 200 throws before the output stream opens, so target is neither
			// created nor truncated.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
			// Opening the stream truncates any earlier content of target; the loop copies in 8 KB
			// chunks until the end of the stream.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			}
		} finally {
			connection.disconnect();
		}
	}

	/** The saved catalogue's text, null when there is none. */
	private static String readSaved() {
		File saved = new File(ResourceUrls.getInstance().getLocalPath(PATCH_NAME));
		try {
			// A missing file and a read error both give null, which reload treats as an empty
			// catalogue.
			return saved.isFile() ? new String(Files.readAllBytes(saved.toPath()), "UTF-8") : null;
		} catch (IOException e) {
			Logger.logException("PatchManager", "", e);
			return null;
		}
	}

	public void reload() {
		String text = readSaved();
		// A new Patch replaces the old one even when nothing could be read, leaving data as "{}".
		currentPatch = new Patch();
		if (text != null)
			currentPatch.data = text;
	}

	public Patch getCurrentPatch() {
		return currentPatch;
	}

	/** null without a saved catalogue, else the update keys of its "config" entries. */
	public UpdateInfo getUpdateInfo() {
		// Reads the file on every call, so it reflects the last successful fetch even before
		// reload.
		String text = readSaved();
		if (text == null)
			return null;
		UpdateInfo info = new UpdateInfo();
		try {
			// A catalogue without a "config" array still yields an UpdateInfo with its defaults.
			JSONArray config = new JSONObject(text).optJSONArray("config");
			ConfigMap map = new ConfigMap();
			if (config != null)
				map.load(config);
			info.message = map.getValueOrDefault("update_message", "");
			info.url = map.getValueOrDefault("update_url", "");
			String force = map.getValueOrDefault("force_update", "");
			// Only "true" in any case, or "1", forces the update; any other value, including a
			// missing key, does not.
			info.forceUpdate = force.equalsIgnoreCase("true") || force.equals("1");
			// Parsed last, so a non-numeric version throws into the catch and leaves latestVersion
			// at -1 while keeping the message, URL and force flag already set; " 2.0 " trims and
			// parses to 2.0.
			info.latestVersion = Double.parseDouble(map.getValueOrDefault("app_version", "-1").trim());
		} catch (Exception e) {
			Logger.logException("PatchManager", "", e);
		}
		return info;
	}

	public void openUpdatePage() {
		UpdateInfo info = getUpdateInfo();
		// Does nothing without an activity from init, a saved catalogue, or a non-empty
		// update_url.
		if (activity != null && info != null && info.url.length() > 0)
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
	}

	/** Shows the patcher's notice in layout while a fetch runs. */
	public void attach(RelativeLayout layout) {
		// Removes the notice from any earlier layout before moving on, so at most one notice
		// exists at a time.
		hideNotice();
		this.layout = layout;
		showNotice();
	}

	public void detach(RelativeLayout layout) {
		// The notice comes down whichever layout is passed, but the stored layout is cleared only
		// when it is the one being detached; a late detach from an older screen therefore leaves a
		// newer one bound.
		hideNotice();
		if (this.layout == layout)
			this.layout = null;
	}

	public NetworkMonitor.NetworkState getNetworkType() {
		return NetworkMonitor.getInstance().getNetworkState();
	}

	private void showNotice() {
		// Needs a fetch in progress and a layout, and never stacks a second notice.
		if (!updating || layout == null || notice != null)
			return;
		notice = new TextView(layout.getContext());
		notice.setText(R.string.sspatcher_patcher_updating_now);
		notice.setTextColor(Color.WHITE);
		notice.setBackgroundColor(0xAA000000);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(notice, params);
	}

	private void hideNotice() {
		// Removes the view from whatever parent it has now and clears the field even if it was
		// already detached, so showNotice can add a fresh one.
		if (notice != null && notice.getParent() instanceof ViewGroup)
			((ViewGroup) notice.getParent()).removeView(notice);
		notice = null;
	}
}
