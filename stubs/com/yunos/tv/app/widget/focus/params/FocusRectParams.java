package com.yunos.tv.app.widget.focus.params;

import android.graphics.Rect;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * the focus rect of an item. Nothing is scaled here, so the scale centre is not kept.
 */
public class FocusRectParams {
    private final Rect mRect = new Rect();

    public FocusRectParams() {
    }

    public FocusRectParams(Rect r, float coefX, float coefY) {
        set(r, coefX, coefY);
    }

    public void set(Rect r, float coefX, float coefY) {
        mRect.set(r);
    }

    public void setCenterMode(int centerMode) {
    }

    public Rect focusRect() {
        return mRect;
    }
}
