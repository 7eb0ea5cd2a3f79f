/*
 * Focus-aware grid that applies the app-wide settings for flip frame count, delayed animation and
 * focus and scale frame rates when it is built. When fast-scroll handling is on, it drops vertical
 * D-pad presses while a fast flip is still far from settled.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.yunos.tv.app.widget.focus.FocusFlipGridView;
import com.yunos.tv.appstore.AsConfig;

public class AsFocusFlipGridView extends FocusFlipGridView{
    public AsFocusFlipGridView(Context context) {
        super(context);
        init();
    }

    public AsFocusFlipGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor skips applying the settings in the layout editor preview.
        if(!isInEditMode())
        init();
    }

    public AsFocusFlipGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
        setFlip_scroll_frame_count(AsConfig.flipScrollFrame);
        setDelayAnim(AsConfig.flipEnable);
        getParams().getFocusParams().setFocusFrameRate(AsConfig.focusFrameRate);
        getParams().getScaleParams().setScaleFrameRate(AsConfig.scaleFrameRate);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (AsConfig.flipFastScrollHandle) {
            // With no children there is no row height to compare against, so the key goes straight
            // to the base class.
            if (getChildCount() <= 0) {
                return super.onKeyDown(keyCode, event);
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up and down presses are consumed unhandled while the absolute fast-flip step
                    // exceeds half the first child's height. With 200-pixel rows, a step of 150
                    // blocks the press and a step of 80 lets it through.
                    if (Math.abs(getFastFlipStep()) > getChildAt(0).getHeight() / 2)
                        return result;
                        break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (Math.abs(getFastFlipStep()) > getChildAt(0).getHeight() / 2)
                        return result;
                        break;
                default:
                    break;
            }
        }
        result = super.onKeyDown(keyCode, event);
        return result;
    }
}
