/*
 * Fetches a URL once on an executor: prepare sets the URL and timeouts, setResultCallback sets the
 * listener, and execute starts the request. doInBackground keeps the status code, the body and a
 * success flag in volatile fields. The main thread reads them in onPostExecute or, after a cancel,
 * in onCancelled; AsyncTask calls exactly one of the two.
 */
package kr.co.sysavan.sspatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * One GET over HttpURLConnection in the background. The callback runs on the main thread.
 */
public class HttpRequest extends BackgroundTask<Long, Void, Integer> {
	public interface ResultCallback {
		/**
		 * succeeded: a response came and its body (for codes below 400) was read. canceled: the
		 * request was cancelled, and then succeeded is false.
		 */
		void onResult(int responseCode, Boolean succeeded, Boolean canceled);
	}

	private String url = null;
	private int connectTimeout = 0;
	private int readTimeout = 0;
	private ResultCallback callback = null;
	/**
	 * Stays 0 when no response arrives, e.g. when the connection fails.
	 */
	private volatile int responseCode = 0;
	private volatile boolean succeeded = false;
	private volatile byte[] responseBytes = null;

	public void prepare(String url, int connectTimeoutMs, int readTimeoutMs) {
		this.url = url;
		this.connectTimeout = connectTimeoutMs;
		this.readTimeout = readTimeoutMs;
	}

	public void setResultCallback(ResultCallback callback) {
		this.callback = callback;
	}

	public HttpRequest execute(Executor executor, Long... params) {
		executeOnExecutor(executor, params);
		return this;
	}

	/** The body, null before a response with a code below 400. */
	public byte[] getResponseBytes() {
		return responseBytes;
	}

	@Override
	protected Integer doInBackground(Long... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setUseCaches(false);
			responseCode = connection.getResponseCode();
			// Bodies of error responses are not read, so responseBytes stays null for them.
			if (responseCode < 400) {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				// A cancel stops the copy early; the partial body is still kept.
				while ((n = in.read(buf)) != -1 && !isCancelled())
					out.write(buf, 0, n);
				in.close();
				responseBytes = out.toByteArray();
			}
			// An exception skips this line, so succeeded stays false; it is true for codes of 400
			// and above as well.
			succeeded = !isCancelled();
		} catch (Exception e) {
			Logger.logException("HttpRequest", url, e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// The callback reads the responseCode field rather than this return value.
		return responseCode;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (callback != null)
			callback.onResult(responseCode, succeeded, false);
	}

	@Override
	protected void onCancelled(Integer result) {
		if (callback != null)
			callback.onResult(responseCode, false, true);
	}
}
