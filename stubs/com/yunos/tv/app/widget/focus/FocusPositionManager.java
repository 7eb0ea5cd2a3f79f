package com.yunos.tv.app.widget.focus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.yunos.tv.app.widget.AdapterView;
import com.yunos.tv.app.widget.focus.listener.DrawListener;
import com.yunos.tv.app.widget.focus.listener.ItemListener;
import com.yunos.tv.app.widget.focus.params.FocusRectParams;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): the root of a screen. D-pad keys go
 * to the focused view first; when it does not take them, focus moves to the nearest focusable in
 * that direction. The selector is drawn around the focused item (a list's or grid's selected
 * item). There is no animation.
 */
public class FocusPositionManager extends FrameLayout {
    protected String TAG = "FocusPositionManager";

    private DrawListener mSelector;
    private boolean mStopped;
    private boolean mHidden;
    private final Rect mTmpRect = new Rect();

    private final ViewTreeObserver.OnGlobalFocusChangeListener mFocusChange =
            new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override
                public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    invalidate();
                }
            };

    public FocusPositionManager(Context context) {
        super(context);
        init();
    }

    public FocusPositionManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FocusPositionManager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setWillNotDraw(false);
    }

    public void setSelector(DrawListener selector) {
        mSelector = selector;
        invalidate();
    }

    /** Hides the selector and ignores focus moves until focusStart. */
    public void focusStop() {
        mStopped = true;
        invalidate();
    }

    public void focusStart() {
        mStopped = false;
        ensureFocus();
        invalidate();
    }

    public void focusHide() {
        mHidden = true;
        invalidate();
    }

    public void focusShow() {
        mHidden = false;
        invalidate();
    }

    public boolean requestFocus(View v, int direction) {
        leaveTouchMode();
        boolean result = v != null && v.requestFocus(direction);
        invalidate();
        return result;
    }

    /** Redraws the selector for the current focus, after a layout or data change. */
    public void resetFocused() {
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(mFocusChange);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(mFocusChange);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mStopped && getRootView().findFocus() == null) {
            ensureFocus();
        }
    }

    /** A TV has no touch mode: focusable views take focus even when the window is in touch mode. */
    private void leaveTouchMode() {
        if (isInTouchMode()) {
            View focused = findFocus();
            (focused != null ? focused : this).requestFocusFromTouch();
        }
    }

    private void ensureFocus() {
        leaveTouchMode();
        if (findFocus() == null) {
            requestFocus();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return onKeyDown(event.getKeyCode(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    /** Gives the key to the focused view first, then moves focus for an unused D-pad key. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ensureFocus();
        View child = getFocusedChild();
        if (child != null && child.dispatchKeyEvent(event)) {
            return true;
        }
        int direction = AdapterView.directionOf(keyCode);
        if (direction == 0) {
            return false;
        }
        if (mStopped) {
            return true;
        }
        View focused = findFocus();
        View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
        if (next != null && next != focused) {
            return requestFocus(next, direction);
        }
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSelector == null || mStopped || mHidden) {
            return;
        }
        View focused = findFocus();
        if (focused instanceof AdapterView) {
            focused = ((AdapterView<?>) focused).getSelectedView();
        }
        if (focused == null || focused == this || !focused.isShown()) {
            return;
        }
        Rect r = mTmpRect;
        FocusRectParams params = focused instanceof ItemListener ? ((ItemListener) focused).getFocusParams() : null;
        if (params != null) {
            r.set(params.focusRect());
        } else {
            focused.getFocusedRect(r);
        }
        Rect padding = focused instanceof ItemListener ? ((ItemListener) focused).getManualPadding() : null;
        if (padding != null) {
            r.set(r.left - padding.left, r.top - padding.top, r.right + padding.right, r.bottom + padding.bottom);
        }
        try {
            offsetDescendantRectToMyCoords(focused, r);
        } catch (IllegalArgumentException e) {
            return; // not (or no longer) a descendant
        }
        mSelector.setRect(r);
        mSelector.draw(canvas);
    }
}
