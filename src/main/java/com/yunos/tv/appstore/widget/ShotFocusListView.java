/*
 * List view whose flip scrolling runs over five frames and whose pre-key handling ignores the left
 * and right D-pad keys. Every other key goes to FocusListView's preOnKeyDown.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.yunos.tv.app.widget.focus.FocusListView;

public class ShotFocusListView extends FocusListView {
    public ShotFocusListView(Context context) {
        super(context);
        init();
    }

    public ShotFocusListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShotFocusListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setFlipScrollFrameCount(5);
    }

    @Override
    public boolean preOnKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        switch (keyCode) {
            // Left and right return false without reaching super, so the list does not act on them
            // in this step.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                break;
            default:
                b = super.preOnKeyDown(keyCode, event);
                break;
        }
        return b;
    }
}
