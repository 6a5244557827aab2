package kr.co.sysavan.sspatcher;

import android.os.AsyncTask;

/**
 * A task with a background part and results on the main thread: android.os.AsyncTask as it is.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
