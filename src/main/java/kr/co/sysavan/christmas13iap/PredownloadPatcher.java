/*
 * Copies the files bundled under predownload/common and then predownload/galtab or
 * predownload/gals into local storage as gals_<name>, on a background task. The app's versionCode
 * is saved only after every copy succeeds, so hasNewVersion keeps returning true on later starts
 * until a full copy finishes. onFinish runs on the UI thread whether or not the copy worked.
 */
package kr.co.sysavan.christmas13iap;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.ResourceUrls;
import kr.co.sysavan.sspatcher.TaskExecutor;

public class PredownloadPatcher {

	public static void startPredownload(final Activity activity, final Runnable onFinish) {
		
		BackgroundTask<Long, Void, Long> t = new BackgroundTask<Long, Void, Long>() {
			@Override
			protected Long doInBackground(Long ... params) {
				try {
					AssetManager assetManager = activity.getAssets();

					Analytics.getInstance();
					// Tablets read from the galtab folder and phones from gals; the common folder
					// is copied for both.
					String type = Analytics.isTablet(activity) ? "galtab" : "gals";
					String assetRootPath = "predownload/" + type;
					String assetRootPathCommon = "predownload/common";

					String[] childNamesCommon = null;
					String[] childNamesThis = null;
					try {
						childNamesCommon = assetManager.list(assetRootPathCommon);
					} catch (Exception e) {
						Logger.error("PredownloadPatcher", "", e);
					}
					try {
						childNamesThis = assetManager.list(assetRootPath);
					} catch (Exception e) {
						Logger.error("PredownloadPatcher", "", e);
					}

					if (childNamesCommon != null) {
						for (String name : childNamesCommon) {
							// Both folders write to the same gals_ prefix, so a device-specific
							// file with the same name as a common one overwrites it, since it is
							// copied second.
							String filename = "gals_" + name;
							boolean ok = copyAsset(activity, assetManager, assetRootPathCommon + "/" + name, filename);
							if (!ok) {
								// Stops at the first failed file. The outer catch logs the
								// exception and skips the version write below.
								throw new Exception("copy failed " + name);
							}
						}
					}

					if (childNamesThis != null) {
						for (String name : childNamesThis) {
							String filename = "gals_" + name;
							boolean ok = copyAsset(activity, assetManager, assetRootPath + "/" + name, filename);
							if (!ok) {
								throw new Exception("copy failed " + name);
							}
						}
					}

					SharedPreferences prefs = activity.getSharedPreferences("predownloadpatcher" , Context.MODE_PRIVATE);
					try {
						PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
						SharedPreferences.Editor edit = prefs.edit();
						edit.putInt("lastUsedAppVersionCode", pi.versionCode);
						edit.commit();
					} catch (Exception e) {
						Logger.error("PredownloadPatcher", "", e);
					}
				} catch (Exception e) {
					Logger.error("PredownloadPatcher", "", e);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Long result) {
				if (onFinish != null) {
					activity.runOnUiThread(onFinish);
				}
				super.onPostExecute(result);
			}
		};
		t.executeOnExecutor(TaskExecutor.getDefault(), 0L);
	}

	/**
	 * The stored code defaults to -1, so a first run always counts as new: even a failed package
	 * lookup leaves currentVer at 0, which is still greater than -1. With 12 stored and 13
	 * installed it returns true; with 13 and 13 it returns false.
	 */
	public static boolean hasNewVersion(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("predownloadpatcher" , Context.MODE_PRIVATE);
		int savedLastUsedVer = prefs.getInt("lastUsedAppVersionCode", -1);

		int currentVer = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			currentVer = pi.versionCode;
		} catch (Exception e) {
			Logger.error("PredownloadPatcher", "", e);
		}

		Logger.debug("PredownloadPatcher", "Version compare " + savedLastUsedVer + " " + currentVer);
		
		return currentVer > savedLastUsedVer;
	}

	/**
	 * Streams the asset into the local path that ResourceUrls gives for targetFileName, 1024 bytes
	 * at a time. Returns false on any exception while opening, reading or writing. Both streams
	 * are closed in every case, and errors from close are only logged and do not change the
	 * result.
	 */
	private static boolean copyAsset(final Context context, final AssetManager assetManager, final String assetPath, final String targetFileName) {
		boolean result = true;
		Logger.verbose("PredownloadPatcher", "copy " + assetPath + " -> " + targetFileName);

		InputStream istr = null;
		OutputStream ostr = null;

		final ResourceUrls resourceUrls = ResourceUrls.getInstance();
		final String localFileName = resourceUrls.getLocalPath(targetFileName);
		resourceUrls.prepareFile(localFileName);

		try {
			istr = assetManager.open(assetPath);
			ostr = new FileOutputStream(localFileName);

			int NBBUF = 1024;
			int nbRead = 0;
			byte[] buf = new byte[NBBUF];
			while ((nbRead = istr.read(buf)) != -1) {
				ostr.write(buf, 0, nbRead);
			}
			ostr.flush();
		} catch (Exception e) {
			result = false;
		} finally {
			if (istr != null) {
				try {
					istr.close();
				} catch (Exception e) {
					Logger.error("PredownloadPatcher", "", e);
				}
			}
			if (ostr != null) {
				try {
					ostr.close();
				} catch (Exception e) {
					Logger.error("PredownloadPatcher", "", e);
				}
			}
		}
		return result;
	}

}
