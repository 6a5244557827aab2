/*
 * Draws a horizontal gauge from six drawables. The empty three-slice track always fills the padded
 * width, and the full track is drawn over it from the left for the share progress/max. The
 * drawables come from XML attributes, with built-in defaults. setMax and setProgress only store
 * the value and redraw, with no range check; onDraw does the clamping.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import kr.co.sysavan.christmas13iap.R;

/**
 * Progress bar drawn from two three-slice images: the empty track (left, middle, right) across the
 * whole width and the full gauge over the first progress / max of it. The caps keep their aspect
 * at the view's height and the middle stretches between them.
 */
public class SSImgProgressBar extends View {

    /**
     * Read from android:max and android:progress when the view is inflated from XML.
     */
    int max = 100;
    int progress = 0;

    // empty left, mid, right, then full left, mid, right
    final Drawable[] slices = new Drawable[6];

    public SSImgProgressBar(Context context) {
        this(context, null);
    }

    public SSImgProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSImgProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int[] ids = { R.drawable.slider_empty_left, R.drawable.slider_empty_mid, R.drawable.slider_empty_right,
                R.drawable.slider_gauge_left, R.drawable.slider_gauge_mid, R.drawable.slider_gauge_right };
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.Styleable.SSImgProgressBar, defStyle, 0);
            max = a.getInt(AttrIds.Styleable.SSImgProgressBar_android_max, max);
            progress = a.getInt(AttrIds.Styleable.SSImgProgressBar_android_progress, progress);
            for (int i = 0; i < 6; i++) {
                // Relies on the six drawable attributes having consecutive indices from
                // SSImgProgressBar_progressDrawable_el, in the same order as slices.
                ids[i] = a.getResourceId(AttrIds.Styleable.SSImgProgressBar_progressDrawable_el + i, ids[i]);
            }
            a.recycle();
        }
        for (int i = 0; i < 6; i++) {
            slices[i] = context.getResources().getDrawable(ids[i]);
        }
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted height is the taller of the two middle slices plus padding; the width is
        // whatever the parent offers.
        int h = Math.max(slices[1].getIntrinsicHeight(), slices[4].getIntrinsicHeight());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(h, 0) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        if (width <= 0 || bottom <= top) return;

        drawSlices(canvas, 0, left, width, top, bottom);
        if (max > 0 && progress > 0) {
            // Progress above max counts as max, and the long product avoids int overflow. Width
            // 300, progress 40 and max 100 give a fill of 120.
            int fill = (int) ((long) width * Math.min(progress, max) / max);
            drawSlices(canvas, 3, left, fill, top, bottom);
        }
    }

    /** Draws slices[first..first+2] over [x, x+width), the caps squeezed when width is short. */
    private void drawSlices(Canvas canvas, int first, int x, int width, int top, int bottom) {
        // A fill that truncates to 0, e.g. progress 1 of 1000 on a 300-pixel bar, draws nothing
        // rather than squeezed caps.
        if (width <= 0) return;
        int l = capWidth(slices[first], bottom - top);
        int r = capWidth(slices[first + 2], bottom - top);
        // When the caps are wider than the span, they share it by their ratio: caps of 30 and 30
        // in a 40-pixel span become 20 and 20, leaving the middle empty.
        if (l + r > width) {
            l = l * width / (l + r);
            r = width - l;
        }
        slices[first].setBounds(x, top, x + l, bottom);
        slices[first + 1].setBounds(x + l, top, x + width - r, bottom);
        slices[first + 2].setBounds(x + width - r, top, x + width, bottom);
        for (int i = first; i < first + 3; i++) {
            slices[i].draw(canvas);
        }
    }

    private static int capWidth(Drawable d, int height) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        if (w <= 0) return 0;
        // Scales the cap to the bar height and keeps its aspect: a 20x40 cap in a 20-pixel-high
        // bar is 10 wide; a drawable with no intrinsic height keeps its own width.
        return h > 0 ? w * height / h : w;
    }
}
