package com.yunos.tv.app.widget.focus.params;

import android.graphics.Rect;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * the focus rect of an item and its scale centre.
 */
public class FocusRectParams {
    private final Rect mRect = new Rect();
    private float mCoefX = 0.5f;
    private float mCoefY = 0.5f;
    private int mCenterMode;

    public FocusRectParams() {
    }

    public FocusRectParams(Rect r, float coefX, float coefY) {
        set(r, coefX, coefY);
    }

    public void set(Rect r, float coefX, float coefY) {
        mRect.set(r);
        mCoefX = coefX;
        mCoefY = coefY;
    }

    public void setCenterMode(int centerMode) {
        mCenterMode = centerMode;
    }

    public Rect focusRect() {
        return mRect;
    }
}
