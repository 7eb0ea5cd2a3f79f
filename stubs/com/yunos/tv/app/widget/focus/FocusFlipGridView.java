package com.yunos.tv.app.widget.focus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.yunos.tv.app.widget.AdapterView;
import com.yunos.tv.app.widget.focus.params.Params;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): the focusable vertically scrolling
 * grid, filled row by row. No animation, so a flip is always finished.
 */
public class FocusFlipGridView extends AdapterView<ListAdapter> {
    private final Params mParams = new Params();

    public FocusFlipGridView(Context context) {
        super(context);
        mVertical = true;
    }

    public FocusFlipGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVertical = true;
    }

    public FocusFlipGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mVertical = true;
    }

    public void setFlip_scroll_frame_count(int count) {
    }

    public void setDelayAnim(boolean delayAnim) {
    }

    public Params getParams() {
        return mParams;
    }

    public int getFastFlipStep() {
        return 0;
    }

    public boolean isFlipFinished() {
        return true;
    }

    public boolean isFlipDown() {
        return mFlipForward;
    }

    public void setNumColumns(int numColumns) {
        mNumLines = Math.max(1, numColumns);
        requestLayout();
    }
}
