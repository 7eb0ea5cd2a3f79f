/*
 * Passes HGridView's flip start and finish hooks to the OnFlipRunnableListener and never calls
 * onFlipItemRunnable. setFlip_scroll_frame_count ignores its argument, isFlipFinished always
 * returns true and getFastFlipStep always returns 0.
 */
package com.yunos.tv.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): the grid that "flips" to the
 * selection. Without animation a flip is one scroll, reported as onStart then onFinished.
 * ENTER on a header clicks its first cell.
 */
public class FlipHGridView extends HGridView {

    public interface FlipGridViewHeaderOrFooterInterface {
        int getHorCount();

        int getVerticalCount();

        View getView(int index);

        int getViewIndex(View view);
    }

    public interface OnFlipRunnableListener {
        void onStart();

        void onFlipItemRunnable(float outRatio, View outAniView, int position);

        void onFinished();
    }

    private OnFlipRunnableListener mFlipListener;

    public FlipHGridView(Context context) {
        super(context);
    }

    public FlipHGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlipHGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnFlipGridViewRunnableListener(OnFlipRunnableListener listener) {
        mFlipListener = listener;
    }

    public void setFlip_scroll_frame_count(int count) {
    }

    public boolean isFlipFinished() {
        return true;
    }

    public int getFastFlipStep() {
        return 0;
    }

    public int getFirstPosition() {
        return getFirstVisiblePosition();
    }

    public int getLastPosition() {
        return getChildCount() - 1;
    }

    public View getFirstChild() {
        return getChildAt(0);
    }

    @Override
    protected void onFlipStart() {
        if (mFlipListener != null) {
            mFlipListener.onStart();
        }
    }

    @Override
    protected void onFlipFinished() {
        if (mFlipListener != null) {
            mFlipListener.onFinished();
        }
    }

    @Override
    protected void performSelectedClick() {
        View selected = getSelectedView();
        if (mSelectedPosition < mHeaderViews.size()) {
            View cell = selected instanceof FlipGridViewHeaderOrFooterInterface
                    ? ((FlipGridViewHeaderOrFooterInterface) selected).getView(0) : null;
            (cell != null ? cell : selected).performClick();
            return;
        }
        super.performSelectedClick();
    }
}
