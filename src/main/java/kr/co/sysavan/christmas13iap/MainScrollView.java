/*
 * Exposes the scroll changes of a ScrollView to a single listener, which gets the view itself and
 * reads the position from it.
 */
package kr.co.sysavan.christmas13iap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** ScrollView of the main screen that tells a listener each time its scroll position changes. */
public class MainScrollView extends ScrollView {

    public interface ScrollListener {
        void onScroll(MainScrollView scrollView);
    }

    private ScrollListener scrollListener = null;

    public MainScrollView(Context context) {
        super(context);
    }

    public MainScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces any earlier listener; null stops the calls.
     */
    public void setOnComputeScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Fires on every change, whether it comes from the user or from scrollTo, after the
            // superclass has updated its state.
            scrollListener.onScroll(this);
        }
    }
}
