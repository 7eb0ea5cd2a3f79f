package com.yunos.tv.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): a horizontally scrolling grid,
 * filled column by column with numLines items each; a header takes a column of its own.
 */
public class HGridView extends AdapterView<ListAdapter> {

    public interface GridViewHeaderViewExpandDistance {
        int getLeftExpandDistance();

        int getRightExpandDistance();
    }

    public HGridView(Context context) {
        super(context);
    }

    public HGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setNumLines(int numLines) {
        mNumLines = Math.max(1, numLines);
        requestLayout();
    }

    public void setStretchMode(int stretchMode) {
    }
}
