/*
 * Exposes ImageView.setColorFilter under one name for the subclasses; the filter tints whatever
 * drawable the view shows.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView base of the SS buttons: adds applyColorFilter, which the buttons use to tint their
 * image by state.
 */
public class SSImageView extends ImageView {

    public SSImageView(Context context) {
        super(context);
    }

    public SSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Tints the image with color, blended by mode. setColorFilter(null) removes it. */
    public void applyColorFilter(int color, PorterDuff.Mode mode) {
        // A later call replaces the earlier filter instead of stacking on it, e.g. when a pressed
        // tint follows a normal one.
        setColorFilter(color, mode);
    }
}
