/*
 * isScale is always false, isFinished is always true and the draw hooks are empty.
 * getManualPadding is null until setManualPadding is called, and getFocusParams passes 0.5, 0.5
 * with the focused rect.
 */
package com.yunos.tv.app.widget.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.yunos.tv.app.widget.focus.listener.ItemListener;
import com.yunos.tv.app.widget.focus.params.FocusRectParams;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): a focusable Button; the manual
 * padding widens the selector around it.
 */
public class FocusButton extends Button implements ItemListener {
    private Rect mManualPadding;

    public FocusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setManualPadding(int left, int top, int right, int bottom) {
        mManualPadding = new Rect(left, top, right, bottom);
    }

    @Override
    public Rect getManualPadding() {
        return mManualPadding;
    }

    @Override
    public boolean isScale() {
        return false;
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
    public FocusRectParams getFocusParams() {
        Rect r = new Rect();
        getFocusedRect(r);
        return new FocusRectParams(r, 0.5f, 0.5f);
    }
}
