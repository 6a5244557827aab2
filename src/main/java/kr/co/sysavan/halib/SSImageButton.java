/*
 * An image view that tints itself by state. It keeps four colors, picks one on every
 * drawable-state change, and applies it as a SRC_ATOP color filter, where 0 means no filter. The
 * colors come from XML attributes or from setTint.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

public class SSImageButton extends SSImageView {

    /**
     * Index 0 is normal, 1 pressed, 2 disabled and 3 selected; any other index throws in getTint
     * and setTint.
     */
    int [] tintColors = { 0x0, 0x66000000, 0xAAA0A0A0, 0x0 };
    int currentTintColor = 0;
    
    public SSImageButton(Context context) {
        super(context);
    }

    public SSImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        if ( null != attrs ) {
            // Each attribute falls back to the current default, so XML only needs to give the
            // states it changes.
            TypedArray a = context.obtainStyledAttributes( attrs, AttrIds.Styleable.SSTintState, defStyle, 0);
    
            setTint( 0, a.getColor( AttrIds.Styleable.SSTintState_tintNormal, getTint(0)));
            setTint( 1, a.getColor( AttrIds.Styleable.SSTintState_tintTouch, getTint(1)));
            setTint( 2, a.getColor( AttrIds.Styleable.SSTintState_tintDisabled, getTint(2)));
            setTint( 3, a.getColor( AttrIds.Styleable.SSTintState_tintSelected, getTint(3)));
            
            a.recycle();
        }
    }

    public int getTint( int index )
    {
        return tintColors[index];
    }
    
    public void setTint( int index, int color )
    {
        tintColors[index] = color;
        // Re-run so a new color shows at once for the current state.
        drawableStateChanged();
    }
    
    @Override
    protected void drawableStateChanged() 
    {
        super.drawableStateChanged();
        
        int [] states = getDrawableState();
        boolean enabled = false;
        boolean pressed = false;
        boolean selected = false;
        
        for ( int state : states )
        {
            if ( state == android.R.attr.state_enabled )
                enabled = true;
            else if ( state == android.R.attr.state_pressed )
                pressed = true;
            else if ( state == android.R.attr.state_selected )
                selected = true;
        }
        
        int index = 0;
        // Disabled wins over everything and pressed wins over selected: a view that is enabled,
        // selected and pressed gets index 1.
        if ( !enabled ) {
            index = 2;
        } else {
            if ( selected ) index = 3;
            if ( pressed ) index = 1;
        }
        
        int tintColor = getTint(index);
        
        // currentTintColor holds the last applied color value, so the filter is changed only when
        // the color differs.
        if ( currentTintColor != tintColor ) {
            if ( tintColor != 0 )
                applyColorFilter(getTint(index), PorterDuff.Mode.SRC_ATOP);
            else 
                setColorFilter(null);
        }
        
        currentTintColor = tintColor;
        
    }
}
