/*
 * Downloads one URL into a file in the book's storage on a background thread, resuming from the
 * file's current length with an HTTP Range request. download runs from doInBackground: it opens
 * the file and connection, checks free space, copies 8 KB chunks, then closes everything and sends
 * a final Done report. Each report goes through publishProgress as a Long triple of state ordinal,
 * bytes so far and total, which reportProgress decodes and forwards with the item name to the
 * TaskListener. state ends as Done both after download and in onCancelled, and DownloadManager
 * reads it to decide whether a task can be reused.
 */
package kr.co.sysavan.christmas13iap;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.ResourceUrls;

public class DownloadTask extends BackgroundTask {

    /**
     * Passed back unchanged in every report so the listener can tell which item a report is for.
     */
    private final String itemName;
    private String sourceUrl = "";
    private String targetPath = "";
    private long totalSize = 0;
    /**
     * Starts at the length already on disk and grows by each chunk written; it is compared with
     * totalSize at the end.
     */
    private long downloadedBytes = 0;
    private TaskListener listener = null;
    private TaskState state = TaskState.Pending;

    private URL url = null;
    private HttpURLConnection connection = null;
    private InputStream input = null;
    private RandomAccessFile output = null;

    public enum TaskResult {
    	NotFinished, ConnectionFailed, StorageFailed, UnknownFailed, Canceled, Ok,
    }

    /**
     * Sent as its ordinal and decoded with values(), so both ends rely on the same constant order.
     */
    public enum TaskState {
    	None, Pending, Done_GetfileSize, DownloadingNow, Done
    }

    public interface TaskListener {
    	void onProgress(DownloadTask task, String itemName, TaskState state, long progress, long total);
    }

    public DownloadTask(String name, String url, String path) {
    	itemName = name;
    	sourceUrl = url;
    	targetPath = path;
    }

    /**
     * The three values travel as one Long array because progress is published as a single varargs
     * array.
     */
    private void notifyProgress(TaskState state, long progress, long total) {
    	publishProgress(new Long[]{Long.valueOf(state.ordinal()), Long.valueOf(progress), Long.valueOf(total)});
    }

    private void closeStreams() {
    	try {
    		if (input != null) {
    			input.close();
    			input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (Exception e) {}
    }

    /**
     * Every path, cancelled or failed, closes the streams and sends one Done report before
     * returning its TaskResult.
     */
    protected TaskResult download(Long... params)
    {
    	TaskResult result = TaskResult.Ok;
    	if (isCancelled()) {
    		result = TaskResult.Canceled;
    	} else {
	       	try {
				// Mode rw creates the file when absent and keeps existing bytes, which is what
				// resuming relies on.
				output = new RandomAccessFile(ResourceUrls.getInstance().getFile(AppConfig.bookId, targetPath), "rw");
	
				// 이어받기 길이 파악	
				// found from output file length
				downloadedBytes = output.length();
	
				// url정보 파악
				url = new URL(sourceUrl);
				connection = (HttpURLConnection) url.openConnection();
				// A connect or read stall longer than 5 seconds raises an IOException, which is
				// reported as ConnectionFailed.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setUseCaches(false);
				// 이어받기 설정하기. 특정 부분부터받기    
				if (downloadedBytes > 0) {
					// seek it to end
					output.seek(downloadedBytes);
					// With 1,048,576 bytes on disk this asks for bytes=1048576-, everything from
					// that offset on; Locale.US keeps the digits ASCII.
					String range = String.format(Locale.US, "bytes=%d-", downloadedBytes);
					// ask for data
					connection.addRequestProperty("Range", range);
				}
				connection.connect();
				// A server that ignores the Range answers 200 with the whole file, which then
				// replaces the part on disk.
				if (downloadedBytes > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					output.setLength(0);
					downloadedBytes = 0;
				}
				// The content length of the response, -1 when unknown. For example, 1 MB on disk plus
				// 3 MB remaining gives a total of 4 MB.
				int contentLength = connection.getContentLength();
				totalSize = contentLength + downloadedBytes;
	
				// 파일 길이 가져옴을 알림
				state = TaskState.Done_GetfileSize;
				// First report, carrying the resume point; DownloadManager passes no status to its
				// listener for this state.
				notifyProgress(state, downloadedBytes, totalSize);
	
				
				Boolean storageMounted = ResourceUrls.getInstance().isExternalStorageMounted();
				// Only the remaining content length is compared with free space, not the full file
				// size.
				if(contentLength >ResourceUrls.getInstance().getFreeSpace() || !storageMounted){
					result = TaskResult.StorageFailed;
				}
				else{
					totalSize = connection.getContentLength() + downloadedBytes;
					input = connection.getInputStream();
				}
					
		    } catch (ConnectTimeoutException conEx) {
		    	// 네트워크가 좋지 않음.
		    	Logger.logException("DownloadTask", "", conEx);
				result = TaskResult.ConnectionFailed;
		    } catch (IOException ie) {
		    	// 네트워크가 좋지 않음.
		    	Logger.logException("DownloadTask", "", ie);
				result = TaskResult.ConnectionFailed;
     		    } catch (Exception e) {
				Logger.logException("DownloadTask", "", e);
				result = TaskResult.UnknownFailed;
		    }
	       	// Connection and unknown failures show a toast; StorageFailed does not.
	       	if(result == TaskResult.ConnectionFailed || result == TaskResult.UnknownFailed){
	            Utils.showToast(R.string.network_not_good);
	       	}
    	}
		if (result == TaskResult.Ok && !isCancelled()) {
			// 실제 다운로드 시작
			byte[] byteArray = new byte[8192];
			// Progress is tracked in hundredths of a percent, so reports go out only when that
			// value changes: for a 1 GB file a step is about 107,374 bytes, roughly one report
			// every 13 chunks.
			int percent = -1;
			int old_percent = -1;
			while (!isCancelled()) {
				try {
					// Blocks until data arrives, the stream ends with -1 or the read timeout
					// fires.
					int count = input.read(byteArray, 0, byteArray.length);
					// 끝까지 왔음.
					if (count == -1) {
						// Without a length the total is what arrived.
						if (connection.getContentLength() < 0) {
							totalSize = downloadedBytes;
						}
						break;
					}
					output.write(byteArray, 0, count);
					downloadedBytes += count;
	    	    
					percent = (int) (10000*downloadedBytes/totalSize);
					if(percent != old_percent) {
						state = TaskState.DownloadingNow;
						notifyProgress(state, downloadedBytes, totalSize);
						old_percent = percent;
					}
				
				} catch (ConnectTimeoutException conEx) {
					Logger.logException("DownloadTask", "", conEx);
					result = TaskResult.ConnectionFailed;
					break;
				} catch(IOException ie){
					Logger.logException("DownloadTask", "", ie);
					result = TaskResult.ConnectionFailed;
					break;
				} catch (Exception e) {
					Logger.logException("DownloadTask", "", e);
					result = TaskResult.UnknownFailed;
					break;
				}    
			} // while()
			if(result == TaskResult.ConnectionFailed || result == TaskResult.UnknownFailed){
				Utils.showToast(R.string.network_not_good);
			}
		} // if()
	    // Closing happens before the final result is decided so the file holds every written byte
	    // when the Done report is read.
	    closeStreams();
	    
	    // Cancellation overrides any other result, and an Ok download whose byte count differs
	    // from the total, such as a stream that ended early, becomes UnknownFailed.
	    if (isCancelled()) {
	    	result = TaskResult.Canceled;
	    } else if (result == TaskResult.Ok && downloadedBytes != totalSize) {
	    	result = TaskResult.UnknownFailed;
	    }
	    // Download process is completed.
	    state = TaskState.Done;
	    // DownloadManager treats this report as complete only when progress equals total.
	    notifyProgress(state, downloadedBytes, totalSize);

   	   	return result;
    }

    public TaskState getState() {
    	return state;
    }

    public void setListener(TaskListener listener) {
    	this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
    	reportProgress((Long[])values);
    }

    @Override
    protected Object doInBackground(Object[] params) {
    	// The params are passed on but download does not read them.
    	return download((Long[])params);
    }

    @Override
    protected void onCancelled() {
    	super.onCancelled();

    	state = TaskState.Done;
	    notifyProgress(state, downloadedBytes, totalSize);
    }

    /**
     * Turns the first value back into a TaskState and forwards the byte counts unchanged.
     */
    protected void reportProgress(Long... values) {
    	super.onProgressUpdate(values);
		if (listener != null) {
			listener.onProgress(this, itemName, TaskState.values()[values[0].intValue()], values[1], values[2]);
		}
    }

}
