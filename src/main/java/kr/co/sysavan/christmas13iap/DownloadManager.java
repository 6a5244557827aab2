/*
 * Queues and runs package downloads for bought items one at a time, keeping one DownloadEntry per
 * item id so a task can be found again, reused or cancelled. startDownload checks free storage,
 * reuses or builds a DownloadTask and registers this manager as its listener. onProgress turns the
 * task's reports into DownloadListener statuses, verifies finished files by CRC and, on success,
 * calls startNextDownload, which takes the next item from findNextPending while running is set.
 * cancel detaches the listener and clears running, so nothing further is chained. All state lives
 * in a lazily created singleton, and setApplication must be called before a low-storage failure
 * can show its message.
 */
package kr.co.sysavan.christmas13iap;

import android.app.Application;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.christmas13iap.WebDataModels.ProductDetail;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.ResourceUrls;
import kr.co.sysavan.sspatcher.TaskExecutor;

public class DownloadManager implements DownloadTask.TaskListener {

    /**
     * Receives status changes for one item: percent runs 0 to 100 while Downloading, is 100 for
     * DownloadOk and 0 for DownloadFailed and DownloadButInvalid.
     */
    public interface DownloadListener {
        public enum DownloadStatus {Downloading, DownloadOk, DownloadFailed, DownloadButInvalid }
        public void onStatusChanged(ProductDetail theItem, DownloadStatus status, int percent);
    }

    // 싱글톤
    private static DownloadManager instance = null;

    /**
     * 다운로드 항목과 그 작업
     */
    public static class DownloadEntry {
        public ProductDetail item = null;
        public DownloadTask task = null;
    }

    // 다운로드 항목(동화) 리스트
    private Hashtable<Integer, DownloadEntry> downloadEntries = null;
    /**
     * Only one listener is kept; setListener replaces any earlier one.
     */
    private DownloadListener listener = null;
    /**
     * The item last passed to startDownload; cleared by cancel or when startNextDownload finds
     * nothing left.
     */
    private ProductDetail current = null;
    /**
     * While true, a verified download chains on to the next pending item through
     * startNextDownload.
     */
    private Boolean running = false;
    private Application application = null;

    public DownloadManager() {
        downloadEntries = new Hashtable<Integer, DownloadEntry>();
    }

    /**
     * Created on the first call; every later call returns the same manager.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void setApplication(Application _application) {
        application = _application;
    }

    public void setRunning(Boolean running) {
        this.running = running;
    }

    public void setListener(DownloadListener _listener) {
        listener = _listener;
    }

    /**
     * Returns false when storage is short or starting the task throws; otherwise true, including
     * when an existing unfinished entry is started again.
     */
    public Boolean startDownload(ProductDetail item) {
        long available = ResourceUrls.getInstance().getFreeSpace();
        // A 32 MB margin is kept beyond the package size, so a 100 MB package needs at least 132
        // MB free.
        if (item.packageFile.size + (32*1024*1024) > available) {
            try {
                JSONObject json = new JSONObject();
                json.put("event", "download_fail");
                json.put("storage", available);
                json.put("reason", "low_storage");
                json.put("time", Analytics.currentTime());
                Analytics.getInstance().sendLog(json.toString());
            } catch (JSONException e) {}
            Utils.showMessage(application.getString(R.string.external_storage_exceed_for_download));
            return false;
        }

        current = item;

        Boolean ret = true;

        DownloadEntry entry = null;
        // 존재하면 꺼내 오고, 아니면 만들어서 세팅한다.
        if (downloadEntries.containsKey(item.id)) {
            entry = downloadEntries.get(item.id);
            // An entry whose task is Done is dropped so a fresh task is built below, which resumes
            // from whatever part of the file is already on disk.
            if (entry.task.getState() == DownloadTask.TaskState.Done) {
                entry = null;
            }
        }

        if (entry == null) {
            String name = String.valueOf(item.id);

            // 이미 받은 파일이 항목 크기보다 크면 삭제한다.
            long estimated = ResourceUrls.getInstance().getFileSize(AppConfig.bookId, item.packageFile.localName);
            // A local file larger than the package cannot be a partial copy of it, so it is
            // deleted and the new task starts from zero instead of asking for a range past the
            // end; current was just set to item, so both lines name the same file.
            if (estimated > item.packageFile.size) {
                ResourceUrls.getInstance().deleteFile(AppConfig.bookId, current.packageFile.localName);

            }

            // The task name is the item id as text; onProgress parses it back with Integer.valueOf
            // to find the entry.
            DownloadTask task = new DownloadTask(name, item.packageFile.url, item.packageFile.localName);
            entry = new DownloadEntry();
            entry.item = item;
            entry.task = task;

            // 리스트에 남겨두자.
            downloadEntries.put(item.id, entry);
        }

        // Any exception from setting the listener or starting the task makes the call return
        // false, and running keeps its earlier value.
        try {
            // 다른 리스너가 있는지 모르겠지만, 어쨌두 현재 클래스에서 리스너 세팅.
            entry.task.setListener(this);
            // 다운로드 시작!!!
            entry.task.executeOnExecutor(TaskExecutor.getDefault(), new Long[0]);
            // Set only after a successful start, so a completed download chains to the next
            // pending item.
            setRunning(true);
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Status reports name the task's own item, which may no longer be current. A Done report with
     * progress equal to total is checked by CRC. A Done report with any other progress counts as a
     * failed download.
     */
    @Override
    public void onProgress(DownloadTask task, String itemName, DownloadTask.TaskState state, long progress, long total) {
        // The item comes from the entry named by the report, not from current, so reports from an
        // older task still update the right item.
        ProductDetail item = downloadEntries.get(Integer.valueOf(itemName)).item;
        if (state == DownloadTask.TaskState.Done) {

            // A short Done report comes from a failed or cancelled task; tasks cancelled through
            // cancel have no listener left and do not get here.
            if (progress == total) {
                if (item != null) {
                    // Compared case-insensitively with the checksum from the product data.
                    String crc = ResourceUrls.getInstance().getFileCrc(AppConfig.bookId, item.packageFile.localName);

                    // 다운로드 후 UI 적용
                    if (crc.equalsIgnoreCase(item.packageFile.checksum)) {
                        item.downloaded = true;
                        if (listener != null) listener.onStatusChanged(item, DownloadListener.DownloadStatus.DownloadOk, 100);
                        try {
                            JSONObject json = new JSONObject();
                            json.put("event", "download_complete");
                            json.put("item_name", item.packageFile.url);
                            json.put("item_is_valid", "valid");
                            json.put("time", Analytics.currentTime());
                            Analytics.getInstance().sendLog(json.toString());
                        } catch (JSONException e) {}
                        // Only a verified download continues the queue; an invalid or failed one
                        // leaves the next item unstarted.
                        startNextDownload();
                    } else {
                        // 다운로드는 성공 했지만, 무결성 검증이 실패하였을 경우
                        // 로컬 파일을 삭제한다.
                        item.downloaded = false;
                        // Deleting the bad file makes the next attempt start from zero instead of
                        // resuming on top of the bad bytes.
                        ResourceUrls.getInstance().deleteFile(AppConfig.bookId, item.packageFile.localName);
                        try {
                            JSONObject json = new JSONObject();
                            json.put("event", "download_complete");
                            json.put("item_name", item.packageFile.url);
                            json.put("item_is_valid", "invalid");
                            json.put("time", Analytics.currentTime());
                            Analytics.getInstance().sendLog(json.toString());
                        } catch (JSONException e) {}
                        if (listener != null)
                            listener.
                                    onStatusChanged(item, DownloadListener.
                                            DownloadStatus.DownloadButInvalid, 0);
                    }
                }
            } else {
                // Done_GetfileSize reports reach neither branch and produce no listener call.
                Logger.error("DownloadManager", "Download failed");
                if (listener != null) listener.onStatusChanged(item, DownloadListener.DownloadStatus.DownloadFailed, 0);
            }
        } else if (state == DownloadTask.TaskState.DownloadingNow) {
            // 퍼센티지
            int percent = (int)((float)progress/(float)total * 100f);
            // The percent above truncates, so 3 MB of 4 MB gives 75 and 4,194,303 of 4,194,304
            // bytes gives 99.
            if (listener != null) listener.onStatusChanged(item, DownloadListener.DownloadStatus.Downloading, percent);
        }
    }

    /**
     * Returns true when another item was handed to startDownload, whatever that call returned;
     * when running is false, nothing happens and it returns false.
     */
    public Boolean startNextDownload() {
        if (running) {
            ProductDetail item = findNextPending();
            if (item != null) {
                startDownload(item);
                return true;
            } else {
                // With nothing left to download, the queue winds down and current is cleared.
                running = false;
                current = null;
            }
        }
        return false;
    }

    // 리스너를 떼고 작업을 취소한다.
    public void cancel(ProductDetail item) {
        // Removing the listener first keeps the cancelled task's later Done report from reaching
        // onProgress, so cancel raises no DownloadFailed; running is cleared even when the item
        // has no entry.
        if (downloadEntries.containsKey(item.id)) {
            DownloadEntry entry = downloadEntries.get(item.id);
            entry.task.setListener(null);
            entry.task.cancel(true);
        }
        current = null;
        setRunning(false);
    }

    // 다운 받아야 할 항목을 순서대로 찾아서 1개 반환.
    public ProductDetail findNextPending() {

        // Goes through bought ids in the order DataManager gives and returns the first tale that
        // is not downloaded, has a package size above zero and is not hidden; ids missing from
        // getTales are skipped.
        for (Integer boxedId : DataManager.getInstance().getOrderedBoughtIds()){
            int id = boxedId;
            ProductDetail item = DataManager.getInstance().getTales().get(id);
            if (item != null && !item.downloaded && item.packageFile.size > 0 && !item.hidden) {
                return item;
            }
        }

        return null;
    }

    public ProductDetail getCurrent() {
        return current;
    }
}
