package com.yunos.tv.app.widget.focus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.yunos.tv.app.widget.AdapterView;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): a focusable vertical list. Keys go
 * through preOnKeyDown; UP/DOWN move to getNextSelectedPosition, ENTER clicks the selection.
 */
public class FocusListView extends AdapterView<ListAdapter> {
    public FocusListView(Context context) {
        super(context);
        mVertical = true;
    }

    public FocusListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVertical = true;
    }

    public FocusListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mVertical = true;
    }

    public void setFlipScrollFrameCount(int count) {
    }

    public void setAutoSearch(boolean autoSearch) {
    }

    public void setSpacing(int spacing) {
        mVerticalSpacing = spacing;
        requestLayout();
    }

    /** Whether the list itself uses the key. */
    public boolean preOnKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_PAGE_UP:
        case KeyEvent.KEYCODE_MOVE_HOME:
            return getNextSelectedPosition(FOCUS_UP) != INVALID_POSITION;
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_PAGE_DOWN:
        case KeyEvent.KEYCODE_MOVE_END:
            return getNextSelectedPosition(FOCUS_DOWN) != INVALID_POSITION;
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            return true;
        default:
            return false;
        }
    }

    public int getNextSelectedPosition(int direction) {
        return findNextPosition(direction);
    }

    @Override
    protected int nextSelection(int direction) {
        return getNextSelectedPosition(direction);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!preOnKeyDown(keyCode, event)) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The first row shown (rows scrolled out above are left out). */
    @Override
    public int getFirstVisiblePosition() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getBottom() > getScrollY()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }
}
