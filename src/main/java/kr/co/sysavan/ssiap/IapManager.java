/*
 * Keeps one shared manager that runs store purchases and restores for the activity passed to init.
 * It verifies the signature of each returned purchase and records the accepted item ids in two
 * sets. purchase asks for confirmation (unless that is turned off), then buys on the calling
 * thread and reports the outcome in an alert. restore lists owned purchases on a background thread
 * and reports on the main thread. Both tell the listener only when items were added, and a
 * successful restore is remembered in shared preferences.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kr.co.sysavan.christmas13iap.AppConfig;
import kr.co.sysavan.christmas13iap.R;
import kr.co.sysavan.ssiap.security.IabSecurity;
import kr.co.sysavan.ssiap.store.AppStore;
import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.TaskExecutor;

import org.json.JSONObject;

/**
 * In-app purchases: buys and restores items through the app store (AppStore) and accepts only
 * purchases whose signature IabSecurity verifies with AppConfig.storeKey.
 */
public class IapManager {

    private static final String TAG = "IapManager";
    private static final String PREFS = "ssiap";
    private static final String KEY_RESTORED = "restored";

    public enum StoreType { SKTStore, GoogleStoreV3, SamsungStore }

    public enum ResultCode {
        SUCCESS, SUCCESS_BUT_NO_PURCHASED_ITEM,
        CANCELED, ALREADY_PURCHASED, FAIL_NETWORK, FAIL_MAINTENANCE, FAIL_ETC
    }

    public interface IapListener {
        void onPurchasesChanged();
    }

    public interface RestoreCallback {
        /** Returns true to keep the failure shown (ssiap_fail_restore) until confirmed. */
        boolean onResult(ResultCode result);
    }

    public static class Messages {
        public static String restoreProgressMessage = "";
    }

    public static class Config {
        public static boolean showPurchaseConfirm = true;
    }

    private static IapManager instance;

    private Activity activity;
    private IapListener listener;
    private ProgressDialog progressDialog;
    /**
     * Synchronized because restore fills these from a background thread while the main thread may
     * read them; purchased holds every verified item seen in this process, and restored only those
     * of the last good restore.
     */
    private final Set<String> purchased = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> restored = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Created on first use; synchronized so that two threads cannot create two instances.
     */
    public static synchronized IapManager getInstance() {
        if (instance == null) {
            instance = new IapManager();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void setListener(IapListener listener) {
        this.listener = listener;
    }

    /**
     * False before init, since the flag lives in the activity's preferences.
     */
    public boolean isRestored() {
        return activity != null && activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_RESTORED, false);
    }

    public Set<String> getPurchasedItems() {
        // Returns a copy, so callers can iterate over it while a restore changes the set.
        return new HashSet<String>(purchased);
    }

    public Set<String> getRestoredItems() {
        return new HashSet<String>(restored);
    }

    public void purchase(final String sku) {
        if (activity == null) {
            throw new IllegalStateException("IapManager.init was not called");
        }
        if (!Config.showPurchaseConfirm) {
            buy(sku);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ssiap_popup_title_confirm)
                .setMessage(R.string.ssiap_confirm_purchase)
                .setPositiveButton(R.string.ssiap_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buy(sku);
                    }
                })
                .setNegativeButton(R.string.ssiap_btn_no, null)
                .show();
    }

    private void buy(String sku) {
        AppStore.Purchase answer = AppStore.purchase(sku);
        ResultCode code = answer.code;
        // A store SUCCESS whose signature fails is reported as FAIL_ETC, so the item is not added
        // and the listener is not told.
        if (code == ResultCode.SUCCESS) {
            String item = verify(answer.signedData, answer.signature, sku);
            if (item != null) {
                purchased.add(item);
            } else {
                code = ResultCode.FAIL_ETC;
            }
        }
        Logger.debug(TAG, "purchase " + sku + ": " + code);
        // Every outcome, success included, is shown in an alert before the listener runs.
        showMessage(activity.getString(messageFor(code)), null);
        if (code == ResultCode.SUCCESS && listener != null) {
            listener.onPurchasesChanged();
        }
    }

    private static int messageFor(ResultCode code) {
        switch (code) {
            case SUCCESS: return R.string.ssiap_complete_purchase;
            case CANCELED: return R.string.ssiap_canceled_purchase;
            case ALREADY_PURCHASED: return R.string.ssiap_already_purchased;
            case FAIL_NETWORK: return R.string.ssiap_fail_network;
            case FAIL_MAINTENANCE: return R.string.ssiap_fail_maintenance;
            // SUCCESS_BUT_NO_PURCHASED_ITEM and FAIL_ETC both end up here.
            default: return R.string.ssiap_fail_etc;
        }
    }

    /** The item id of a purchase IabSecurity accepts, else null. */
    private static String verify(String signedData, String signature, String defaultSku) {
        try {
            if (!IabSecurity.verifyPurchase(AppConfig.storeKey, signedData, signature)) {
                return null;
            }
            // The item id is the productId of the signed JSON. If that field is missing,
            // defaultSku is used; in restore, where defaultSku is null, the result is null and the
            // restore fails.
            return new JSONObject(signedData).optString("productId", defaultSku);
        } catch (Exception e) {
            // Any parse or verification exception counts as not verified and does not reach the
            // caller.
            Logger.error(TAG, "purchase not verified", e);
            return null;
        }
    }

    public void restore(final RestoreCallback callback) {
        // Any earlier progress dialog is dropped first, so only one is tracked at a time.
        closeProgressDialog();
        // Indeterminate and not cancellable; activity must already have been set by init.
        progressDialog = ProgressDialog.show(activity, null, Messages.restoreProgressMessage, true, false);
        new BackgroundTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... params) {
                try {
                    Set<String> items = new HashSet<String>();
                    for (AppStore.Purchase p : AppStore.getOwnedPurchases()) {
                        String item = verify(p.signedData, p.signature, null);
                        if (item == null || item.length() == 0) {
                            // an owned purchase that fails verification fails the restore, as in purchase
                            return ResultCode.FAIL_ETC;
                        }
                        items.add(item);
                    }
                    // The sets change only after every owned purchase has verified, so a failed
                    // restore leaves them as they were; purchased gains the items and never loses
                    // any.
                    restored.clear();
                    restored.addAll(items);
                    purchased.addAll(items);
                    return items.isEmpty() ? ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM : ResultCode.SUCCESS;
                } catch (Exception e) {
                    Logger.error(TAG, "restore failed", e);
                    return ResultCode.FAIL_ETC;
                }
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                Logger.debug(TAG, "restore: " + result);
                // An empty restore still counts as done and sets the flag, but only a restore that
                // found items notifies the listener.
                if (result == ResultCode.SUCCESS || result == ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM) {
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                            .putBoolean(KEY_RESTORED, true).apply();
                    if (result == ResultCode.SUCCESS && listener != null) {
                        listener.onPurchasesChanged();
                    }
                }
                // The progress dialog is closed and the alert shown only when a callback exists
                // and returns true; the callback sees every result, successes included.
                if (callback != null && callback.onResult(result)) {
                    closeProgressDialog();
                    showMessage(activity.getString(R.string.ssiap_fail_restore), null);
                }
            }
        }.executeOnExecutor(TaskExecutor.getDefault());
    }

    /**
     * Not cancellable, so the alert stays until it is confirmed; afterConfirm, if given, runs
     * then.
     */
    public void showMessage(String message, final Runnable afterConfirm) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ssiap_alert_title_info)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ssiap_btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (afterConfirm != null) {
                            afterConfirm.run();
                        }
                    }
                })
                .show();
    }

    /**
     * Does nothing when no dialog is tracked; it dismisses a dialog only if that dialog is still
     * showing, and always forgets it.
     */
    public void closeProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
