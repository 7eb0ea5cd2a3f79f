package com.yunos.tv.app.widget.focus;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.yunos.tv.app.widget.focus.params.Params;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): a FocusRelativeLayout that scrolls
 * horizontally to keep the focused view at the given centre x where its content allows, and
 * vertically as far as needed to show it.
 */
public class FocusScrollerRelativeLayout extends FocusRelativeLayout {
    private final Params mParams = new Params();
    private int mCenterX;

    public FocusScrollerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenter(int x, int y) {
        mCenterX = x;
    }

    public Params getParams() {
        return mParams;
    }

    public void notifyLayoutChanged() {
        requestLayout();
        scrollToFocus(findFocus());
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        scrollToFocus(focused);
    }

    /** The content may be taller than the view, as in a ScrollView. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getMeasuredWidth(), resolveSize(getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        scrollToFocus(findFocus());
    }

    private void scrollToFocus(View focused) {
        if (focused == null || focused == this || getWidth() == 0) {
            return;
        }
        int contentRight = 0;
        int contentBottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            contentRight = Math.max(contentRight, getChildAt(i).getRight());
            contentBottom = Math.max(contentBottom, getChildAt(i).getBottom());
        }
        Rect r = new Rect();
        focused.getFocusedRect(r);
        offsetDescendantRectToMyCoords(focused, r);
        int[] location = new int[2];
        getLocationInWindow(location);
        int x = r.centerX() - (mCenterX - location[0]);
        x = Math.max(0, Math.min(x, contentRight + getPaddingRight() - getWidth()));
        // vertically only as far as needed to show the focused view whole
        int y = getScrollY();
        if (r.bottom > y + getHeight() - getPaddingBottom()) {
            y = r.bottom - getHeight() + getPaddingBottom();
        }
        if (r.top < y + getPaddingTop()) {
            y = r.top - getPaddingTop();
        }
        y = Math.max(0, Math.min(y, contentBottom + getPaddingBottom() - getHeight()));
        scrollTo(x, y);
    }
}
