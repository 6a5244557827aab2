/*
 * A variant of SSImageButton with a light pressed tint and no disabled or selected tint. It dims a
 * disabled button by lowering its alpha instead. An optional StateListener sees each computed
 * state index first and, by returning true, takes over how that state looks.
 */
package kr.co.sysavan.halib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

public class SSImageButton2 extends SSImageButton {

    public interface StateListener {
        public boolean onStateChanged( SSImageButton2 button, int index );
    }
    
    public SSImageButton2(Context context) {
        this(context, null);
    }

    public SSImageButton2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SSImageButton2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // These run after the parent has read the XML tints, so they replace any XML values for
        // pressed, disabled and selected.
        setTint(1, 0x66FFFFFF);
        setTint(2, 0x00000000);
        setTint(3, 0x00000000);
    }

    StateListener stateListener;
    
    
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
        if ( !enabled ) {
            index = 2;
        } else {
            if ( selected ) index = 3;
            if ( pressed ) index = 1;
        }
        
        // Undoes whatever the parent's drawableStateChanged just applied, so each state starts
        // from full alpha and no filter before the listener or the default runs.
        setAlpha( 255 );
        setColorFilter(null);
        
        boolean defaultProcess = true;
        if ( stateListener != null )
            defaultProcess = !stateListener.onStateChanged(this, index);
        
        if ( defaultProcess ) {
            int tint = getTint(index);
            
            if ( index == 2 ) {
                // A disabled button ignores its tint and draws at alpha 0x4C out of 255.
                setAlpha(0x4C); 
                setColorFilter(null);
            } else { 
                setAlpha( 255 );
                if ( tint == 0 )  {
                    setColorFilter(null);
                } else 
                    applyColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }
}
