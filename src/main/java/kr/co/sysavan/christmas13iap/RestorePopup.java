/*
 * Shows a full-screen popup with a restore button and a close button over the given parent layout,
 * scaled from a 960x640 design size to the screen. A tap on the close button, the restore button
 * or the background dismisses it; only the restore button also sends a log event and asks MainView
 * to restore purchases. Every dismissal, whatever the cause, posts an empty message with what 0 to
 * the handler from setDismissHandler. That handler must be set before the dismissal for it to be
 * notified.
 */
package kr.co.sysavan.christmas13iap;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.Analytics;

public class RestorePopup {
	
	Context context		= null;
	RelativeLayout parentLayout = null;
	PopupWindow  popupWindow  = null;
    MainView    mainView    = null;
    /**
     * Optional; while null, dismissals notify nobody.
     */
    Handler     dismissHandler = null;
    
	public RestorePopup(Context context, RelativeLayout parentLayout,
			MainView mainView) {
		this.context = context;
		this.parentLayout = parentLayout;
		this.mainView = mainView;
	}

	// update Main View
    private void updateMainView() {
        if (mainView != null) {
            mainView.restorePurchases(false);
        }
    }
    
	// for dismiss.
	public void dismissPopup () {
		// Requires show() to have run first, since popupWindow is null until then. Dismissing here
		// also fires the dismiss listener, so the handler still gets its message.
		popupWindow.dismiss();
		SoundPlayer.getInstance().playSound(R.raw.balloon);
	}
	
	// dismiss handler
	public void setDismissHandler(Handler handler) {
	    dismissHandler = handler;
	}
	
	public void show()
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		View view = View.inflate(context, R.layout.restore_dialog, null);

		// close button
        final View closeButton = view.findViewById(R.id.iv_close);

        // restore button
        final View restoreButton = view.findViewById(R.id.iv_restore);

        // background
        View bg = view.findViewById(R.id.vw_bg);

        // click listener
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // Dismissed before the id check, so every tap, background included, closes the
                // popup and triggers the dismiss message. A background tap matches neither button
                // id, so it plays no sound.
                popupWindow.dismiss();

                if (id == restoreButton.getId()) {
                    // Restore button click
                    // Log
                    try {
                        JSONObject j = new JSONObject();
                        j.put("event", "restore_btn");
                        j.put("time", Analytics.currentTime());
                        // A JSONException only skips this log entry; the restore below still
                        // starts.
                        Analytics.getInstance().sendLog(j.toString());
                    } catch (JSONException e) {
                    }
                    
                    // Sound
                    SoundPlayer.getInstance().playSound(R.raw.balloon);
                    // Starts a restore the user asked for with restorePurchases(false). This is skipped when the popup
                    // was built with a null MainView.
                    updateMainView();
                } else if (id == closeButton.getId()) {
                    // Close button click
                    SoundPlayer.getInstance().playSound(R.raw.balloon);
                }
            }
        };

        closeButton.setOnClickListener(clickListener);
        restoreButton.setOnClickListener(clickListener);
        bg.setOnClickListener(clickListener);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float realWidth = 960;
        float realHeight = 640;
        float widthRatio = metrics.widthPixels / realWidth;
        float heightRatio = metrics.heightPixels / realHeight;
        // The smaller ratio keeps the whole layout on screen: on 1920x1080 the ratios are 2.0 and
        // 1.6875, so 1.6875 is used.
        float sizeRatio = Math.min(widthRatio, heightRatio);
        ViewScaler.scaleView(sizeRatio, view, true);

		// Sized to the full display; the last argument makes the window not focusable.
		popupWindow = new PopupWindow(view, dm.widthPixels, dm.heightPixels, false);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissHandler != null) {
                    dismissHandler.sendEmptyMessage(0);
                }
            }
        });
		popupWindow.showAtLocation(parentLayout, Gravity.NO_GRAVITY, 0, 0);
	}	
}
