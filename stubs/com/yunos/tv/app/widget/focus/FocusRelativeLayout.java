package com.yunos.tv.app.widget.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.yunos.tv.app.widget.focus.listener.ItemListener;
import com.yunos.tv.app.widget.focus.listener.ItemSelectedListener;
import com.yunos.tv.app.widget.focus.params.FocusRectParams;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): a RelativeLayout whose focusable
 * children take the focus (the layout itself only when it has none). A child that gains focus is
 * reported as selected; ENTER on it is reported as an item click after the child's own click.
 */
public class FocusRelativeLayout extends RelativeLayout implements ItemListener {
    protected String TAG = "FocusRelativeLayout";

    public interface OnItemClickListener {
        void onItemClick(android.view.ViewGroup parent, View focusView);
    }

    protected FocusRectParams mFocusRectparams = new FocusRectParams();
    private OnItemClickListener mOnItemClickListener;
    private ItemSelectedListener mItemSelectedListener;

    public FocusRelativeLayout(Context context) {
        super(context);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public FocusRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public FocusRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemSelectedListener(ItemSelectedListener listener) {
        mItemSelectedListener = listener;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        boolean changed = child != getFocusedChild();
        super.requestChildFocus(child, focused);
        if (changed && mItemSelectedListener != null) {
            mItemSelectedListener.onItemSelected(child, indexOfChild(child), true, this);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = super.dispatchKeyEvent(event);
        if (handled && mOnItemClickListener != null && event.getAction() == KeyEvent.ACTION_UP
                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
                && getFocusedChild() != null) {
            mOnItemClickListener.onItemClick(this, findFocus());
        }
        return handled;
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
        Rect r = new Rect();
        getFocusedRect(r);
        mFocusRectparams.set(r, 0.5f, 0.5f);
        return mFocusRectparams;
    }
}
