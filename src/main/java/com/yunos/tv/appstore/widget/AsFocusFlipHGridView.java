/*
 * Horizontal counterpart of the vertical focus grid. It applies the app-wide settings for flip
 * frame count, minimum fast step, delayed animation and focus and scale frame rates at
 * construction. When fast-scroll handling is on, it drops left and right D-pad presses while a
 * fast flip is still large.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.yunos.tv.app.widget.focus.FocusFlipHGridView;
import com.yunos.tv.appstore.AsConfig;

public class AsFocusFlipHGridView extends FocusFlipHGridView {

    public AsFocusFlipHGridView(Context context) {
        super(context);
        init();
    }

    public AsFocusFlipHGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AsFocusFlipHGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        setFlip_scroll_frame_count(AsConfig.flipScrollFrame);
        // Only the horizontal grid also sets a minimum fast step from the config.
        setMin_fast_setp_discance(AsConfig.flipScrollFastStep);
        setDelayAnim(AsConfig.flipEnable);
        getParams().getFocusParams().setFocusFrameRate(AsConfig.focusFrameRate);
        getParams().getScaleParams().setScaleFrameRate(AsConfig.scaleFrameRate);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (AsConfig.flipFastScrollHandle) {
            // With no children there is no first child to measure, so the key goes straight to the
            // base class.
            if  (getChildCount() <= 0) {
                return super.onKeyDown(keyCode, event);
            }

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left and right presses are consumed unhandled while the absolute fast-flip
                    // step exceeds half the first child's height. For a 300-pixel-tall child, a
                    // step of 160 blocks the press and a step of 100 passes it on.
                    if (Math.abs(getFastFlipStep()) > getChildAt(0).getHeight() / 2)
                        return result;
                        break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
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
