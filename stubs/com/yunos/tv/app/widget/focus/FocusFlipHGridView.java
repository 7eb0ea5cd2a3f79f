package com.yunos.tv.app.widget.focus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.yunos.tv.app.widget.FlipHGridView;
import com.yunos.tv.app.widget.focus.listener.FocusStateListener;
import com.yunos.tv.app.widget.focus.params.Params;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): the focusable horizontal grid.
 * Each selection change (and gaining focus) is reported as onFocusStart, the selection
 * listeners, the flip, then onFocusFinished. After a layout that placed new data it reports
 * onLayoutDone (init for the first one after setAdapter), never while the adapter is empty.
 */
public class FocusFlipHGridView extends FlipHGridView {

    public interface OnFocusFlipGridViewListener {
        void onOutAnimationDone();

        void onReachGridViewRight();

        void onReachGridViewLeft();

        void onLayoutDone(boolean init);
    }

    private final Params mParams = new Params();
    private OnFocusFlipGridViewListener mFlipGridViewListener;
    private FocusStateListener mFocusStateListener;

    public FocusFlipHGridView(Context context) {
        super(context);
    }

    public FocusFlipHGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusFlipHGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnFocusFlipGridViewListener(OnFocusFlipGridViewListener listener) {
        mFlipGridViewListener = listener;
    }

    public void setOnFocusStateListener(FocusStateListener listener) {
        mFocusStateListener = listener;
    }

    public Params getParams() {
        return mParams;
    }

    public void setMin_fast_setp_discance(int distance) {
    }

    public void setDelayAnim(boolean delayAnim) {
    }

    public boolean isFlipRight() {
        return mFlipForward;
    }

    /** Puts the selection back on a valid position after the headers changed. */
    public void initFocused() {
        int total = getChildCount();
        if (total == 0) {
            mSelectedPosition = INVALID_POSITION;
            return;
        }
        int p = mSelectedPosition >= 0 && mSelectedPosition < total ? mSelectedPosition : 0;
        selectPosition(p, p != mSelectedPosition);
    }

    @Override
    protected void onSelectionStart(View previous, View current) {
        if (mFocusStateListener != null) {
            mFocusStateListener.onFocusStart(previous, current);
        }
    }

    @Override
    protected void onSelectionFinished(View previous, View current) {
        if (mFocusStateListener != null) {
            mFocusStateListener.onFocusFinished(previous, current);
        }
    }

    @Override
    protected void onDataLaidOut() {
        if (itemCount() > 0 && mFlipGridViewListener != null) {
            boolean init = mNewAdapter;
            mNewAdapter = false;
            mFlipGridViewListener.onLayoutDone(init);
        }
    }
}
