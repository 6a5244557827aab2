/*
 * Shows a full-screen web page inside the main screen's layout and tears it down again. show
 * builds the view, wires both buttons to one listener, sends non-web links to other apps, scales
 * the layout and starts loading. dismiss removes the view and destroys the WebView, and every way
 * out goes through it.
 */
package kr.co.sysavan.moreapps;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import kr.co.sysavan.christmas13iap.MainView;
import kr.co.sysavan.christmas13iap.R;
import kr.co.sysavan.christmas13iap.SoundPlayer;
import kr.co.sysavan.christmas13iap.ViewScaler;
import kr.co.sysavan.sspatcher.Logger;

/**
 * The "more apps" page over parentLayout: a top bar with back (goes back in the page, or closes
 * when it cannot) and close, and a WebView on the URL with the store type and mode as query
 * parameters. Every dismissal sends message 0 to the dismiss handler.
 */
public class MoreAppsPopup {

    MainView mainView = null;
    RelativeLayout parentLayout = null;
    View popupView = null;
    WebView webView = null;
    /**
     * Notified on dismiss; when it is null, nobody is told.
     */
    Handler dismissHandler = null;

    public MoreAppsPopup(MainView mainView, RelativeLayout parentLayout) {
        this.mainView = mainView;
        this.parentLayout = parentLayout;
    }

    // dismiss handler
    public void setDismissHandler(Handler handler) {
        dismissHandler = handler;
    }

    public void show(int storeType, String url, int mode) {
        popupView = View.inflate(mainView, R.layout.more_apps, null);
        webView = (WebView) popupView.findViewById(R.id.wv_main);
        final View backButton = popupView.findViewById(R.id.iv_back);
        final View closeButton = popupView.findViewById(R.id.iv_close);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.getInstance().playSound(R.raw.balloon);
                // Close always dismisses; back dismisses only when the page has no history left.
                if (v == backButton && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    dismiss();
                }
            }
        };
        backButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Returning false lets the WebView load web links itself; returning true below
                // means it never tries to load other schemes.
                if (link.startsWith("http:") || link.startsWith("https:")) {
                    return false;
                }
                // store links (market:, tstore: ...) go to the app that handles them
                try {
                    mainView.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception e) {
                    Logger.error("MoreAppsPopup", "no app for " + link, e);
                }
                return true;
            }
        });

        // Designed for 960x640, scaled by the smaller ratio as RestorePopup does.
        DisplayMetrics metrics = mainView.getResources().getDisplayMetrics();
        // On a 1280x720 screen the ratios are 1.33 and 1.125, so everything is scaled by 1.125 and
        // fits both ways.
        float sizeRatio = Math.min(metrics.widthPixels / 960f, metrics.heightPixels / 640f);
        ViewScaler.scaleView(sizeRatio, popupView, true);

        parentLayout.addView(popupView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Uses & when the URL already has a query: "…/list" becomes "…/list?store=1&mode=0", and
        // "…/list?a=b" becomes "…/list?a=b&store=1&mode=0".
        String fullUrl = url + (url.indexOf('?') >= 0 ? "&" : "?") + "store=" + storeType + "&mode=" + mode;
        webView.loadUrl(fullUrl);
    }

    /** Removes the popup; sends message 0 to the dismiss handler. */
    public void dismiss() {
        // popupView is cleared below, so a second dismiss, e.g. from a double tap, does nothing
        // and the handler gets only one message per show.
        if (popupView == null) {
            return;
        }
        parentLayout.removeView(popupView);
        // Destroyed after it is removed from the layout; the WebView must not be used after this.
        webView.destroy();
        popupView = null;
        if (dismissHandler != null) {
            dismissHandler.sendEmptyMessage(0);
        }
    }
}
