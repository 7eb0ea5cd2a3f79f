/*
 * requestChildFocus reports a selection only when focus moves to another child or enters the
 * layout from outside. getFocusParams refills and returns the same mFocusRectparams, from the
 * selected child while a child holds focus and otherwise from the layout's own rect. isScrolling
 * is always false, isFinished is always true, getManualPadding is null and the draw hooks do
 * nothing.
 */
package com.yunos.tv.app.widget.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.yunos.tv.app.widget.focus.listener.ItemListener;
import com.yunos.tv.app.widget.focus.listener.ItemSelectedListener;
import com.yunos.tv.app.widget.focus.params.FocusRectParams;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): a LinearLayout whose focusable
 * children take the focus (the layout itself only when it has none). The child that holds or
 * last held the focus is the selected view; a newly focused child is reported as selected.
 */
public class FocusLinearLayout extends LinearLayout implements ItemListener {
    protected FocusRectParams mFocusRectparams = new FocusRectParams();
    private ItemSelectedListener mItemSelectedListener;
    private View mSelectedView;

    public FocusLinearLayout(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public FocusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public FocusLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setOnItemSelectedListener(ItemSelectedListener listener) {
        mItemSelectedListener = listener;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        boolean changed = child != mSelectedView || !hasFocus();
        super.requestChildFocus(child, focused);
        mSelectedView = child;
        if (changed) {
            onChildSelected(child, indexOfChild(child));
        }
    }

    /** Called when focus enters another child. */
    protected void onChildSelected(View child, int index) {
        if (mItemSelectedListener != null) {
            mItemSelectedListener.onItemSelected(child, index, true, this);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == mSelectedView) {
            mSelectedView = null;
        }
    }

    public View getSelectedView() {
        return getFocusedChild() != null ? getFocusedChild() : mSelectedView;
    }

    public boolean hasDeepFocus() {
        return hasFocus() && !isFocused();
    }

    public boolean isScrolling() {
        return false;
    }

    /** Recomputes the focus params from the selected child's rect, in this layout's coordinates. */
    public void reset() {
        View selected = getSelectedView();
        Rect r = new Rect();
        if (selected != null) {
            selected.getFocusedRect(r);
            offsetDescendantRectToMyCoords(selected, r);
        } else {
            getFocusedRect(r);
        }
        mFocusRectparams.set(r, 0.5f, 0.5f);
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
    public Rect getManualPadding() {
        return null;
    }

    @Override
    public FocusRectParams getFocusParams() {
        if (hasDeepFocus() && getSelectedView() != null) {
            reset();
        } else {
            Rect r = new Rect();
            getFocusedRect(r);
            mFocusRectparams.set(r, 0.5f, 0.5f);
        }
        return mFocusRectparams;
    }
}
