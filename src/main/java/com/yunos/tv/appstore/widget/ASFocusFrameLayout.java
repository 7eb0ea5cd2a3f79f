/*
 * Frame layout that acts as one item for the focus framework: it makes itself focusable in its
 * constructor, reports its current width and height as the item size and returns its own focused
 * rect as the focus area. It draws nothing before or after the focus frame and reports isFinished
 * as true.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yunos.tv.app.widget.focus.listener.ItemListener;
import com.yunos.tv.app.widget.focus.params.FocusRectParams;

/**
 * A focus item for cards and tiles: focusable, with its focus frame on its own rect, widened by
 * the manual padding once that is set.
 */
public class ASFocusFrameLayout extends FrameLayout implements ItemListener {
    private Rect mManualPadding;
    /**
     * Scaling on focus is on unless setScale(false) is called.
     */
    private boolean mScale = true;

    public ASFocusFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setManualPadding(int left, int top, int right, int bottom) {
        // Stores a new Rect on each call; until the first call getManualPadding returns null.
        mManualPadding = new Rect(left, top, right, bottom);
    }

    public void setScale(boolean scale) {
        mScale = scale;
    }

    @Override
    public boolean isScale() {
        return mScale;
    }

    @Override
    public int getItemWidth() {
        return getWidth();
    }

    @Override
    public int getItemHeight() {
        return getHeight();
    }

    @Override
    public void drawAfterFocus(Canvas canvas) {
    }

    @Override
    public void drawBeforeFocus(Canvas canvas) {
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public Rect getManualPadding() {
        return mManualPadding;
    }

    @Override
    public FocusRectParams getFocusParams() {
        // getFocusedRect fills the view's own bounds in local coordinates, so the frame covers the
        // whole view; 0.5f is given for both coordinates.
        Rect r = new Rect();
        getFocusedRect(r);
        return new FocusRectParams(r, 0.5f, 0.5f);
    }
}
