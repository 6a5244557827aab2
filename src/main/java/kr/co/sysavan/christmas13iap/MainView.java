/*
 * Runs the main bookshelf screen: onCreate scales the layout, starts background music, wires the
 * buttons and banners, and fills a queue of startup steps (storage warning, update notice,
 * purchase restore, patcher attach) that run one at a time through runNextPending, with each
 * dialog's buttons or cancel advancing to the next step. Purchases arrive through IapManager,
 * which calls onPurchasesChanged as this activity's listener; purchased products are then marked
 * in DataManager and the bookshelf and banners are refreshed. Banners lead either to a preview
 * dialog or straight to a purchase, and free items are marked bought locally. The play count and
 * review choice are stored in the "States" preferences and drive the review prompt shown on
 * resume.
 */
package kr.co.sysavan.christmas13iap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Set;

import kr.co.sysavan.christmas13iap.WebDataModels.PatchInfo;
import kr.co.sysavan.christmas13iap.WebDataModels.ProductDetail;
import kr.co.sysavan.christmas13iap.WebDataModels.ProductInfo;
import kr.co.sysavan.halib.ImageDrawable;
import kr.co.sysavan.halib.ImageManager;
import kr.co.sysavan.halib.SSImageButton;
import kr.co.sysavan.halib.SSImageView;
import kr.co.sysavan.moreapps.MoreAppsPopup;
import kr.co.sysavan.ssiap.IapManager;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.NetworkMonitor.NetworkState;
import kr.co.sysavan.sspatcher.PatchManager.UpdateInfo;
import kr.co.sysavan.sspatcher.ResourceUrls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with IapManager in initIap, so purchase changes reach onPurchasesChanged on
 * this activity.
 */
public class MainView extends Utils.TransitionActivity implements IapManager.IapListener {

    /**
     * Assigned in onCreate before setupScrollToTop runs, which needs it for its scroll listener
     * and smooth scroll.
     */
    MainScrollView scrollView;
    View scrollToTopButton;

    /**
     * Non-null while a preview is open; showPurchaseDialog creates a new one only when this is
     * null, so it must be cleared (clearPreviewDialog, the free-item yes path or
     * onPurchasesChanged) before another preview can appear.
     */
    TalePreviewDialog previewDialog = null;

    /**
     * Non-null only while the restore popup is shown; its dismiss handler sets it back to null,
     * and the back and menu keys check it to decide between dismissing and other actions.
     */
    RestorePopup restorePopup = null;

    /**
     * Guards against opening a second more-apps popup; reset to null by the popup's dismiss
     * handler.
     */
    MoreAppsPopup storePopup = null;

    BookshelfPresenter bookshelfPresenter = null;

    /**
     * Non-null exactly while the spinner is attached to the main layout, so repeated show or hide
     * calls add or remove it at most once.
     */
    ProgressBar loadingView = null;

    /**
     * FIFO queue of startup steps. enqueueTask only appends; runNextPending removes the head and
     * runs it, and dialog listeners call runNextPending again, so one dialog follows another
     * instead of all opening at once.
     */
    ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

    /**
     * Set by the first back press and cleared 3 seconds later or on resume; a second back press
     * while it is true ends the app.
     */
    boolean exitPending = false;
    /**
     * In-memory copy of the "isDoneToReview" preference, reloaded in showReviewDialog.
     */
    boolean doneToReview = false;
    boolean pendingFlag = false;
    int playCount = 0;
    /**
     * Set by setPlayCount at play-count milestones and cleared when the user picks "later"; it
     * lives only in memory, so it starts false in a new process.
     */
    boolean showReview = false;

    /**
     * Shared by the queued dialogs so confirming any of them starts the next queued step.
     */
    private DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            runNextPending();
        }
    };

    /**
     * Covers back and outside-touch dismissal, so a cancelled dialog still advances the queue
     * rather than stalling it.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            runNextPending();
        }
    };

    /**
     * Queues a startup restore only when IapManager reports no previous restore. The queued task
     * waits 1500 ms through a Handler on the thread that runs it before calling
     * restorePurchases(true), whose callback advances the queue.
     */
    private void checkBoughtHistory() {
        boolean restore = IapManager.getInstance().isRestored();
        if (!restore) {
            enqueueTask(new Runnable() {
                @Override
                public void run() {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            restorePurchases(true);
                        }
                    }, 1500);
                }
            });
        }
    }

    /**
     * Initializes the purchase manager with this activity and makes the activity its listener.
     */
    private void initIap() {
        IapManager.getInstance().init(this);
        IapManager.getInstance().setListener(this);
    }

    /**
     * Queues at most one warning: missing external storage takes priority; otherwise a warning is
     * queued when getFreeSpace reports less than 33554432 (2^25). Both dialogs advance the queue
     * on confirm or cancel.
     */
    private void checkStorage() {
        if (!ResourceUrls.getInstance().isExternalStorageMounted()) {
            enqueueTask(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainView.this)
                            .setMessage(getString(R.string.external_storage_not_installed))
                            .setPositiveButton(R.string.confirm, okClickListener)
                            .setOnCancelListener(cancelListener).show();
                }
            });
        } else if (ResourceUrls.getInstance().getFreeSpace() < 33554432L) {
            enqueueTask(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainView.this)
                            .setMessage(getString(R.string.external_storage_exceed))
                            .setPositiveButton(R.string.confirm, okClickListener)
                            .setOnCancelListener(cancelListener).show();
                }
            });
        }
    }

    private void prepareLayout() {

    }

    /**
     * Returns false only when PatchManager has no update info; any known info returns true,
     * whether or not a dialog was queued.
     */
    private Boolean checkPatchUpdate() {
        UpdateInfo patchInfo = PatchManager.getInstance().getUpdateInfo();

        if (patchInfo == null) {
            return false;
        }

        // -1 means no version is known. A dialog is queued only for a newer version than
        // AppConfig.appVersion that comes with a non-empty message.
        if (patchInfo.latestVersion > -1) {

            if (patchInfo.latestVersion > AppConfig.appVersion && patchInfo.message.length() > 0) {

                // Copied into a final local so the queued runnable can use it after this method
                // returns.
                final String message = patchInfo.message;
                // A forced update never advances the queue: both confirming and cancelling end the
                // app.
                if (patchInfo.forceUpdate) {
                    enqueueTask(new Runnable() {
                        @Override
                        public void run() {
                            DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PatchManager.getInstance().openUpdatePage();

                                    // The task is sent to the back and the activity finished
                                    // before the process is killed, so the user leaves the screen
                                    // instead of seeing it vanish mid-frame.
                                    moveTaskToBack(true);
                                    finish();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            };

                            // Cancelling is allowed but has the same effect as confirming, except
                            // that the update page is not opened.
                            new AlertDialog.Builder(MainView.this).setMessage(message).setCancelable(true)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface arg0) {
                                            moveTaskToBack(true);
                                            finish();

                                            android.os.Process.killProcess(android.os.Process.myPid());
                                        }
                                    }).setPositiveButton(R.string.confirm, onOkClick).show();
                        }
                    });
                } else {
                    // Optional update: confirming opens the update page; it, the cancel button,
                    // back or an outside touch advance the queue.
                    enqueueTask(new Runnable() {
                        @Override
                        public void run() {
                            DialogInterface.OnClickListener onOkClick = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    PatchManager.getInstance().openUpdatePage();
                                    runNextPending();
                                }
                            };

                            new AlertDialog.Builder(MainView.this).setMessage(message)
                                    .setPositiveButton(R.string.confirm, onOkClick)
                                    .setNegativeButton(R.string.cancel, okClickListener)
                                    .setOnCancelListener(cancelListener).show();
                        }
                    });
                }
            }
        }

        return true;
    }

    /**
     * Runs on every resume, so the listener reflects whether a launch intent is available now.
     * With an intent, a tap plays the button sound and starts it; without one, a dialog whose
     * positive button (labelled with the cancel string) only dismisses, and whose negative button
     * opens the install intent.
     */
    private void setupFongButton() {
        final SSImageButton fongButton = (SSImageButton) findViewById(R.id.btn_fong);
        final Intent launchIntent = LaunchIntents.playJumpAnimation(fongButton);
        if (launchIntent != null) {
            fongButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.getInstance().playSound(R.raw.mainbutton);
                    startActivity(launchIntent);
                }
            });

        } else {
            fongButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.getInstance().playSound(R.raw.mainbutton);
                    new AlertDialog.Builder(MainView.this).setTitle(R.string.fong_install_dialog_title)
                            .setMessage(R.string.fong_install_dialog_message_song)
                            .setPositiveButton(R.string.fong_install_dialog_cancel, null).setNegativeButton(R.string.fong_install_dialog_install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = LaunchIntents.getBodlebookInstallIntent(MainView.this);
                            startActivity(i);
                        }
                    }).show();
                }
            });
        }
    }

    /**
     * One listener serves both buttons and dispatches by comparing the clicked view with the two
     * found views.
     */
    private void setupButtons() {
        final View btn_moreapps = findViewById(R.id.btn_moreapps);
        final View btn_restore = findViewById(R.id.btn_restore);

        View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (view == btn_moreapps) {
                    SoundPlayer.getInstance().playSound(R.raw.mainbutton);

                    // The tracking tag is appended to the more-apps URL after an underscore;
                    // "unknown" is passed to getTrackingTag as its fallback.
                    String tagForUrl = "_" + Analytics.getInstance().getTrackingTag("unknown");

                    // Mode 2 when debug flags are on, 1 otherwise; passed through to the popup
                    // unchanged.
                    int mode = GameFlags.debugEnabled ? 2 : 1;
                    if (storePopup == null) {
                        storePopup = new MoreAppsPopup(MainView.this, (RelativeLayout)findViewById(R.id.rl_main));
                        storePopup.setDismissHandler(new Handler(){
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                storePopup = null;
                            };
                        });
                        // Maps the configured store type to the number the popup expects (SKTStore
                        // to 1, GoogleStoreV3 to 3). AppConfig.iapManager must be one of these two
                        // keys, because a missing key returns null and unboxing it into int
                        // throws.
                        Hashtable<IapManager.StoreType, Integer> storeNumbers = new Hashtable<IapManager.StoreType, Integer>();
                        storeNumbers.put(IapManager.StoreType.SKTStore, 1);
                        storeNumbers.put(IapManager.StoreType.GoogleStoreV3, 3);

                        int storeType = storeNumbers.get(AppConfig.iapManager);
                        storePopup.show(storeType, AppConfig.getMoreAppsUrl() + tagForUrl, mode);
                    }
                } else if (view == btn_restore) {
                    showRestorePopup();
                }
            }
        };

        btn_moreapps.setOnClickListener(onClick);
        btn_restore.setOnClickListener(onClick);

    }

    /**
     * Logs an "abo_btn" event first; a JSONException while building it is swallowed so the popup
     * still opens. Only one popup exists at a time, and the dismiss handler clears the field.
     */
    private void showRestorePopup() {
        try {
            JSONObject json = new JSONObject();
            json.put("event", "abo_btn");
            json.put("time", Analytics.currentTime());
            Analytics.getInstance().sendLog(json.toString());
        } catch (JSONException e) {
        }

        SoundPlayer.getInstance().playSound(R.raw.mainbutton);
        if (restorePopup == null) {
            restorePopup = new RestorePopup(this, (RelativeLayout) findViewById(R.id.rl_main), this);
            restorePopup.setDismissHandler(new Handler() {

                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    restorePopup = null;
                };
            });
            restorePopup.show();
        }
    }

    /**
     * Initializes the patcher right away but queues the attach to the main layout, so its overlay
     * appears only after the queued dialogs before it have been handled. onPause detaches it
     * again.
     */
    private void initSspatcher() {
        PatchManager.getInstance().init(this);
        enqueueTask(new Runnable() {
            @Override
            public void run() {
                PatchManager.getInstance().attach((RelativeLayout) findViewById(R.id.rl_main));
            }
        });
    }

    /**
     * Hides the button at first and shows it once the scroll offset passes half the view height;
     * for a 1000 px high view, scrollY 501 shows it and 500 hides it. The state is compared with
     * the current visibility so the 500 ms fade-in starts only on a change, not on every scroll
     * callback, and hiding takes effect at once without animation.
     */
    void setupScrollToTop() {
        scrollToTopButton = findViewById(R.id.iv_scroll_to_top);

        scrollToTopButton.setVisibility(View.INVISIBLE);
        scrollView.setOnComputeScrollListener(new MainScrollView.ScrollListener() {

            @Override
            public void onScroll(MainScrollView scrollView) {

                boolean shouldShow = scrollView.getScrollY() > scrollView.getHeight() / 2;

                if (shouldShow != (scrollToTopButton.getVisibility() == View.VISIBLE)) {
                    AlphaAnimation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(500);

                    scrollToTopButton.setVisibility(shouldShow ? View.VISIBLE : View.INVISIBLE);

                    if (shouldShow) {
                        scrollToTopButton.startAnimation(animation);
                    }
                }
            }
        });

        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.smoothScrollTo(0, 0);
            }
        });
    }

    /**
     * Persists the count synchronously with commit, then flags the review prompt on the first play
     * and on every twentieth: 1, 20 and 40 set showReview, while 19 or 21 leave it as it was. This
     * method never sets the flag back to false.
     */
    public void setPlayCount(int pc) {
        playCount = pc;
        final SharedPreferences states = getSharedPreferences("States", MODE_PRIVATE);
        final SharedPreferences.Editor stateEditor = states.edit();
        stateEditor.putInt("playCount", playCount);
        stateEditor.commit();
        if (playCount > 0 && (playCount == 1 || (playCount % 20) == 0)) {
            showReview = true;
        }
    }

    /**
     * When DataManager reports the product as covered by another item, a warning with a single yes
     * button is shown and only yes starts the purchase; dismissing the dialog cancels it.
     * Otherwise the purchase starts directly.
     */
    public void requestPurchase(View v, final ProductInfo product) {
        if (DataManager.getInstance().isCoveredByOther(product)) {
            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    buyPaidItem(product);
                }
            };
            String msg = getString(R.string.package_item_include_other_item_warning);
            String yesln = getString(R.string.yes);
            new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(yesln, onClickListener)
                    .show();
        } else {
            buyPaidItem(product);
        }
    }

    /**
     * Only appends; nothing runs until runNextPending is called, which onCreate does once after
     * all startup steps are queued.
     */
    protected void enqueueTask(Runnable task) {
        pendingTasks.add(task);
    }

    /**
     * Two passes, each followed by rebuildBoughtIds. The second pass marks whatever getPurchasableItems()
     * returns once the first pass is counted. An empty collection still triggers both rebuilds.
     */
    protected void markItemsBought(Collection<ProductInfo> items) {
        for (ProductInfo product : items) {
            DataManager.getInstance().markBought(product);
        }
        DataManager.getInstance().rebuildBoughtIds();

        for (ProductInfo product : DataManager.getInstance().getPurchasableItems()) {
            DataManager.getInstance().markBought(product);
        }
        DataManager.getInstance().rebuildBoughtIds();
    }

    /**
     * Acts only on banners whose action starts with "buy". In those, actionValue holds a numeric
     * product id, and parseInt throws if it is not numeric. An unknown or already bought product
     * does nothing.
     */
    void openLinkPreview(PatchInfo patch) {
        if (patch == null || patch.action == null || !patch.action.startsWith("buy"))
            return;

        int itemId = Integer.parseInt(patch.actionValue);
        ProductInfo p = DataManager.getInstance().getStoreItem(itemId);
        if (p == null)
            return;

        if (!DataManager.getInstance().isBought(itemId)) {
            showPurchaseDialog(p, null);
        }
    }

    /**
     * Precondition: patch.actionValue is a numeric id of an existing product.
     */
    void setBannerPrice(PatchInfo patch, TextView priceText) {
        priceText.setVisibility(View.VISIBLE);
        int itemId = Integer.parseInt(patch.actionValue);
        ProductInfo pInfo = DataManager.getInstance().getStoreItem(itemId);
        String description = pInfo.description;
        // the text after "</s>" is the price shown; the struck-out part is dropped
        if (description.contains("<s>")) {
            // Example: "<s>9,900</s>4,900" yields st = 0 and en = 8, and substring(12) gives
            // "4,900". The +4 skips the closing tag. When the tags are absent or out of
            // order, the whole description is shown.
            int st = description.indexOf("<s>");
            int en = description.indexOf("</s>");
            if (st != -1 && en != -1 && st < en) {
                description = description.substring(en + 4);
            }
        }
        priceText.setText(description);

    }

    /**
     * Refuses to start in airplane mode or with no network and shows a toast instead. The purchase
     * confirmation is shown unless the "purchase_confirm" config value equals "false" ignoring
     * case: "FALSE" turns it off, while "no" or a missing key (default "true") keep it on. An
     * IllegalStateException from the purchase call is logged and not rethrown.
     */
    protected void buyPaidItem(ProductInfo product) {
        NetworkState networkType = PatchManager.getInstance().getNetworkType();
        if (networkType == NetworkState.Airplane || networkType == NetworkState.None) {
            Utils.showToast(R.string.network_not_connected);
            return;
        }
        try {
            IapManager.Config.showPurchaseConfirm = !DataManager.getInstance().getConfig().getValueOrDefault("purchase_confirm", "true").equalsIgnoreCase("false");
            IapManager.getInstance().purchase(product.productCode);
        } catch (IllegalStateException e) {
            Logger.error("buyPaidItemInternal", "", e);
        }
    }

    /**
     * Opens at most one preview. Dismissing it restarts the background music but does not clear
     * previewDialog, so a later call shows nothing until the field is reset elsewhere.
     */
    public void showPurchaseDialog(ProductInfo p, ProductDetail detail) {
        if (previewDialog == null) {
            previewDialog = new TalePreviewDialog(MainView.this, p, detail, this);
            previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    MusicPlayer.getInstance().play(R.raw.bgm);
                }
            });
            previewDialog.show();
        }
    }

    /**
     * Same behaviour as setupFongButton, but for a view passed in, using getFongLaunchIntent to
     * decide and getFongInstallIntent for the install button.
     */
    public void setupFongButtonView(SSImageView fong) {
        final Intent launchIntent = LaunchIntents.getFongLaunchIntent(fong.getContext());
        if (launchIntent != null) {
            fong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.getInstance().playSound(R.raw.mainbutton);
                    startActivity(launchIntent);
                }
            });
        } else {
            fong.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundPlayer.getInstance().playSound(R.raw.mainbutton);
                    new AlertDialog.Builder(MainView.this).setTitle(R.string.fong_install_dialog_title)
                            .setMessage(R.string.fong_install_dialog_message_song)
                            .setPositiveButton(R.string.fong_install_dialog_cancel, null).setNegativeButton(R.string.fong_install_dialog_install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = LaunchIntents.getFongInstallIntent(MainView.this);
                            startActivity(i);
                        }
                    }).show();
                }
            });
        }
    }

    /**
     * Stores no item name.
     */
    protected void setDoneToReview(boolean b) {
        setDoneToReview(b, null);
    }

    /**
     * The item name is saved only while the flag is true; clearing the flag also writes a null
     * name. commit writes synchronously before returning.
     */
    protected void setDoneToReview(boolean b, String itemName) {
        doneToReview = b;
        final SharedPreferences states = getSharedPreferences("States", MODE_PRIVATE);
        final SharedPreferences.Editor stateEditor = states.edit();
        stateEditor.putBoolean("isDoneToReview", doneToReview);
        stateEditor.putString("itemName", doneToReview ? itemName : null);
        stateEditor.commit();
    }

    /**
     * Shows or hides a spinner over the main screen.
     */
    void showLoading(boolean show) {
        RelativeLayout main = (RelativeLayout) findViewById(R.id.rl_main);
        if (show && loadingView == null) {
            loadingView = new ProgressBar(this);
            main.addView(loadingView);
        } else if (!show && loadingView != null) {
            main.removeView(loadingView);
            loadingView = null;
        }
    }

    /**
     * Lets the next showPurchaseDialog call create a fresh preview.
     */
    void clearPreviewDialog() {
        this.previewDialog = null;
    }

    /**
     * Yes logs "free_btn_ok" with the item id, marks the item bought locally without going through
     * IapManager, refreshes bookshelf and banners, and closes any open preview. No only logs
     * "free_btn_cancel". Logging failures are swallowed in both.
     */
    public void showFreeItemDialog(View v, final ProductInfo product) {
        DialogInterface.OnClickListener onClickYesListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("event", "free_btn_ok");
                    json.put("item_name", product.id);
                    json.put("time", Analytics.currentTime());
                    Analytics.getInstance().sendLog(json.toString());
                } catch (JSONException e) {
                }
                // Goes through markItemsBought, so the second pass over purchasable items and both
                // id rebuilds also run for a single free item.
                markItemBought(product);
                bookshelfPresenter.refresh();
                bookshelfPresenter.registerListener();
                refreshBanners();

                if (previewDialog != null) {
                    previewDialog.closeDialog();
                    previewDialog = null;
                }
            }
        };

        DialogInterface.OnClickListener onClickNoListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("event", "free_btn_cancel");
                    json.put("item_name", product.id);
                    json.put("time", Analytics.currentTime());
                    Analytics.getInstance().sendLog(json.toString());
                } catch (JSONException e) {
                }
            }
        };

        String msg = getString(R.string.store_buy_freeitem);
        String yesln = getString(R.string.yes);
        String noln = getString(R.string.no);
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(yesln, onClickYesListener)
                .setNegativeButton(noln, onClickNoListener).show();
    }

    /**
     * Same checks as openLinkPreview, but an unbought product goes to requestPurchase, which may
     * first show the coverage warning, instead of to the preview dialog. A non-numeric actionValue
     * on a "buy" banner makes parseInt throw.
     */
    void openLinkPurchase(PatchInfo patch) {
        if (patch == null || patch.action == null || !patch.action.startsWith("buy"))
            return;
        int itemId = Integer.parseInt(patch.actionValue);
        ProductInfo p = DataManager.getInstance().getStoreItem(itemId);
        if (p == null)
            return;

        if (!DataManager.getInstance().isBought(itemId)) {
            requestPurchase(null, p);
        }
    }

    /**
     * Wraps one product in a list so single-item marking shares the two-pass logic of
     * markItemsBought.
     */
    protected void markItemBought(ProductInfo product) {
        ArrayList<ProductInfo> list = new ArrayList<ProductInfo>();
        list.add(product);
        markItemsBought(list);
    }

    /**
     * On mobile data, downloads are enabled only when asking first is turned off; Wi-Fi always
     * enables them. Offline disables both music and downloads, but only if music was still on, so
     * with music already off downloadEnabled keeps its value. Other network states fall through
     * the switch and change nothing.
     */
    public void updateNetworkFlags(boolean networkReady) {
        NetworkState networkInfo = PatchManager.getInstance().getNetworkType();

        switch (networkInfo) {
            case ThreeG:
                // On mobile data, downloads wait until the user agrees to them.
                GameFlags.downloadEnabled = !GameFlags.askBeforeThreeGDownload;
                break;
            case Wifi:
                GameFlags.downloadEnabled = true;
                break;
            case Airplane:
            case None:
                if (GameFlags.musicEnabled) {
                    GameFlags.musicEnabled = false;
                    GameFlags.downloadEnabled = false;
                }
                break;
        }

    }

    /**
     * The startup and manual paths differ only in the progress text and in the handling of the
     * result. launchMainScene closes the progress dialog and advances the queue. On success, a
     * manual restore first shows a message (items restored or no history) and runs launchMainScene
     * afterwards, while a startup restore runs it at once; on failure, a startup restore still
     * runs it.
     */
    public void restorePurchases(final boolean startup) {
        if (startup) {
            IapManager.Messages.restoreProgressMessage = getString(R.string.info_ready_to_start);
        } else {
            IapManager.Messages.restoreProgressMessage = getString(R.string.ssiap_check_bought_history);
        }
        IapManager.getInstance().restore(new IapManager.RestoreCallback() {

            @Override
            public boolean onResult(IapManager.ResultCode resultCode) {
                boolean keepDialog = false;

                final Runnable launchMainScene = new Runnable() {

                    @Override
                    public void run() {
                        IapManager.getInstance().closeProgressDialog();

                        runNextPending();
                    }
                };

                if (resultCode == IapManager.ResultCode.SUCCESS || resultCode == IapManager.ResultCode.SUCCESS_BUT_NO_PURCHASED_ITEM) {
                    Set<String> list = IapManager.getInstance().getRestoredItems();
                    if (!startup) {
                        String msg;
                        if (list != null && list.size() > 0) {
                            msg = getString(R.string.restore_all_success);
                        } else {
                            msg = getString(R.string.restore_all_success_but_nohistory);
                        }

                        IapManager.getInstance().showMessage(msg, launchMainScene);
                    } else {
                        // runOnUiThread runs it on the UI thread, where the dialog and queue work
                        // happens, whichever thread delivered the callback.
                        runOnUiThread(launchMainScene);
                    }
                } else {
                    if (!startup) {
                        // A failed manual restore advances the queue directly and reports
                        // keepDialog as true, the only case that returns true.
                        runNextPending();
                        keepDialog = true;
                    } else {
                        runOnUiThread(launchMainScene);
                    }
                }

                return keepDialog;
            }
        });
    }

    /**
     * Reads the stored flag, false when it was never written.
     */
    protected boolean isDoneToReview() {
        final SharedPreferences states = getSharedPreferences("States", MODE_PRIVATE);
        return states.getBoolean("isDoneToReview", false);
    }

    protected void openMarketPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppConfig.bookName));
        startActivity(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // ignore touches from secondary pointers
        if (ev.getPointerCount() > 1 && ev.getPointerId(0) != ev.getActionIndex()) {
            // Returning true consumes the event without dispatching it, so child views never
            // receive it.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Reads the stored count, 0 when it was never written.
     */
    public int getPlayCount() {
        final SharedPreferences states = getSharedPreferences("States", MODE_PRIVATE);
        return states.getInt("playCount", 0);
    }

    /**
     * Reloads both persisted values first, then shows the prompt only when no review was done and
     * a milestone flagged one. Review logs the choice, stores the done flag and opens the market
     * page; later logs and clears showReview until the next milestone. Dismissing with back leaves
     * showReview set, so the prompt returns on the next resume.
     */
    void showReviewDialog() {
        doneToReview = isDoneToReview();
        playCount = getPlayCount();

        if (!doneToReview && showReview) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("event", "review_btn_ok");
                        json.put("time", Analytics.currentTime());
                        Analytics.getInstance().sendLog(json.toString());
                    } catch (JSONException e) {
                    }
                    setDoneToReview(true);
                    openMarketPage();
                }
            };
            DialogInterface.OnClickListener onClickListener2 = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("event", "review_btn_cancel");
                        json.put("time", Analytics.currentTime());
                        Analytics.getInstance().sendLog(json.toString());
                    } catch (JSONException e) {
                    }
                    showReview = false;
                }
            };

            String msg = getString(R.string.alert_msg_review);
            String yesln = getString(R.string.review);
            String noln = getString(R.string.later);
            new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(yesln, onClickListener)
                    .setNegativeButton(noln, onClickListener2).show();
        }
    }

    /**
     * The head is removed before it runs, so a task that calls runNextPending itself gets the
     * following task rather than itself. A null entry is consumed and skipped, and an empty queue
     * is a no-op.
     */
    protected void runNextPending() {
        if (!pendingTasks.isEmpty()) {
            Runnable r = pendingTasks.get(0);
            pendingTasks.remove(0);
            if (r != null) {
                r.run();
            }
        }
    }

    /**
     * Matches each purchased key from IapManager against every store item's key ignoring case and
     * collects only items not already marked purchased, so repeated notifications do not re-mark
     * them. It then refreshes the bookshelf and banners the same way as the free-item path and
     * closes any open preview.
     */
    @Override
    public void onPurchasesChanged() {
        Set<String> boughtList = IapManager.getInstance().getPurchasedItems();
        ArrayList<ProductInfo> productList = DataManager.getInstance().getStoreItems();
        ArrayList<ProductInfo> list = new ArrayList<ProductInfo>();
        for (String bought : boughtList) {
            for (ProductInfo product : productList) {
                if (bought.equalsIgnoreCase(DataManager.buildItemKey(product)) && !product.purchased) {
                    list.add(product);
                }
            }
        }
        markItemsBought(list);

        bookshelfPresenter.refresh();
        bookshelfPresenter.registerListener();
        refreshBanners();

        if (previewDialog != null) {
            previewDialog.closeDialog();
            previewDialog = null;
        }
    }

    /**
     * findBanner(true) gives the left banner and findBanner(false) the right one. Both sides are
     * first reset to hidden buttons, hidden prices and no image, and then each side that has a
     * banner is filled, so a banner that disappeared leaves its slot empty.
     */
    void refreshBanners() {
        final PatchInfo left = DataManager.getInstance().findBanner(true);
        final PatchInfo right = DataManager.getInstance().findBanner(false);

        SSImageButton banner_left = (SSImageButton) findViewById(R.id.iv_banner_left);
        View directBtn_left = findViewById(R.id.iv_banner_left_directbuy_btn);
        TextView price_left = (TextView) findViewById(R.id.tv_banner_left_price);
        SSImageButton banner_right = (SSImageButton) findViewById(R.id.iv_banner_right);
        View directBtn_right = findViewById(R.id.iv_banner_right_directbuy_btn);
        TextView price_right = (TextView) findViewById(R.id.tv_banner_right_price);

        directBtn_left.setVisibility(View.INVISIBLE);
        directBtn_right.setVisibility(View.INVISIBLE);
        price_left.setVisibility(View.INVISIBLE);
        price_right.setVisibility(View.INVISIBLE);
        banner_left.setImageDrawable(null);
        banner_right.setImageDrawable(null);

        if (left != null) {
            ImageDrawable leftBanner = ImageDrawable.createFromFile(ImageManager.getInstance(),
                    ResourceUrls.getInstance().getLocalPath(left.image.localName), true, true, 1, true);
            // Logs the resolved local path of the left banner image at debug level.
            Logger.debug("kkk", "LocalFilePath = " + ResourceUrls.getInstance().getLocalPath(left.image.localName));
            banner_left.setImageDrawable(leftBanner);
            // The direct-buy button and price show only when previewButtonType > 0. The price is also
            // shown only for "buy" banners.
            directBtn_left.setVisibility(left.previewButtonType > 0 ? View.VISIBLE : View.INVISIBLE);
            directBtn_left.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    openLinkPurchase(left);
                }
            });
            if (left.action.startsWith("buy") && left.previewButtonType > 0) {
                setBannerPrice(left, price_left);
            }

            banner_left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLinkPreview(left);
                }
            });

        }
        if (right != null) {
            ImageDrawable rightBanner = ImageDrawable.createFromFile(ImageManager.getInstance(),
                    ResourceUrls.getInstance().getLocalPath(right.image.localName), true, true, 1, true);
            banner_right.setImageDrawable(rightBanner);
            directBtn_right.setVisibility(right.previewButtonType > 0 ? View.VISIBLE : View.INVISIBLE);
            directBtn_right.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    openLinkPurchase(right);
                }
            });

            if (right.action.startsWith("buy") && right.previewButtonType > 0) {
                setBannerPrice(right, price_right);
            }

            banner_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLinkPreview(right);
                }
            });
        }
    }

    /**
     * Only logs; no layout is rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        Log.i("kkk", "configChange ");
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must exist before views are looked up and scaled; the checks
        // only queue their dialogs; and the final runNextPending starts the first queued step. Any
        // exception during setup is logged and ends the app.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);

        View mainLayout = findViewById(R.id.rl_main);
        scrollView = (MainScrollView) findViewById(R.id.sv_main);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Scales against a 1136 px longest side; a 1920x1080 screen gives 1920 / 1136, about 1.69,
        // and a 1136 px screen gives 1.0.
        final float scale = (float) maxSize / 1136;
        ViewScaler.scaleView(scale, mainLayout, true);

        bookshelfPresenter = new BookshelfPresenter(this);
        try {
            MusicPlayer.getInstance().addTrack(R.raw.bgm, true);

            MusicPlayer.getInstance().play(R.raw.bgm);

            updateNetworkFlags(true);
            prepareLayout();
            setupButtons();
            checkStorage();
            initIap();

            refreshBanners();
            setupScrollToTop();
            checkPatchUpdate();

            if (!AppConfig.debugMode) {
                // In debug mode no startup restore is queued.
                checkBoughtHistory();
            }

            initSspatcher();

            runNextPending();

        } catch (Exception e) {
            Logger.error("Bodlebook", "", e);
            moveTaskToBack(true);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Back dismisses the restore popup if one is open, otherwise it needs two presses within 3
     * seconds to exit. Menu opens or closes the restore popup. Both keys are consumed; other keys
     * go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (restorePopup != null) {
                restorePopup.dismissPopup();
            } else {
                if (!exitPending) {
                    exitPending = true;
                    Utils.showMessage(getResources().getString(R.string.exit_program));
                    // Interval and duration are both 3000 ms, so only onFinish matters; it ends
                    // the exit window.
                    CountDownTimer timer = new CountDownTimer(3000, 3000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            exitPending = false;
                        }
                    };

                    timer.start();
                } else {
                    this.moveTaskToBack(true);
                    this.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (restorePopup != null) {
                restorePopup.dismissPopup();
            } else {
                showRestorePopup();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pauses the music and detaches the patcher overlay from the main layout while the screen is
     * hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MusicPlayer.getInstance().pause();
        PatchManager.getInstance().detach((RelativeLayout) findViewById(R.id.rl_main));
    }

    /**
     * Refreshes the bookshelf, rebuilds the fong button listener because the launch intent may now
     * be available, clears any half-finished exit, resumes the music and may show the review
     * prompt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bookshelfPresenter.onResume();
        setupFongButton();

        exitPending = false;
        MusicPlayer.getInstance().resume();

        showReviewDialog();
    }

}
