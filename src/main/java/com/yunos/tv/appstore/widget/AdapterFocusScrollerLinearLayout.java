/*
 * Rebuilds all children from the adapter whenever it is set or signals a change, recording for
 * each added child its adapter position so selection callbacks can translate child index to
 * adapter position. Measuring records the content width; layout, child focus requests and
 * notifyLayoutChanged all call scrollToFocus, which computes a clamped scroll offset and tells the
 * focus manager to reset when the offset changes. setCenter takes window coordinates, since the
 * offset is measured against this view's location in the window.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

import com.yunos.tv.app.widget.focus.FocusLinearLayout;
import com.yunos.tv.app.widget.focus.FocusPositionManager;

import java.util.ArrayList;

/**
 * A horizontal strip filled from an adapter (null views are left out). It is as wide as its
 * content and scrolls so that the focused child sits at the centre x, within the content plus the
 * manual right padding. Selection reports carry the adapter position.
 */
public class AdapterFocusScrollerLinearLayout extends FocusLinearLayout {
    private Adapter mAdapter;
    /**
     * Child index to adapter position; entry i holds the position of the i-th added child, which
     * differs from i once any getView returned null: a null view at position 1 of four gives [0,
     * 2, 3].
     */
    private final ArrayList<Integer> mPositions = new ArrayList<Integer>();
    private FocusPositionManager mFocusPositionManager;
    /**
     * Window x at which the focused child's centre should sit; the y given to setCenter is
     * dropped.
     */
    private int mCenterX;
    private int mManualPaddingRight;
    /**
     * Width the children take at their requested sizes, set in onMeasure.
     */
    private int mContentWidth;

    /**
     * Both change and invalidation rebuild everything; no view is recycled, since getView always
     * gets null as convertView.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public AdapterFocusScrollerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            // Detaches from the old adapter so its changes no longer rebuild this view.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        rebuild();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setFocusPositionManager(FocusPositionManager manager) {
        mFocusPositionManager = manager;
    }

    public void setCenter(int x, int y) {
        mCenterX = x;
    }

    /** Focus is always searched among the children (Android's focus search): nothing to switch. */
    public void setAutoSearchFocus(boolean autoSearchFocus) {
    }

    public void setManualPaddingRight(int padding) {
        mManualPaddingRight = padding;
    }

    /** The strip scrolls only horizontally: a bottom padding has nothing to extend. */
    public void setManualPaddingBottom(int padding) {
    }

    public void notifyLayoutChanged() {
        requestLayout();
        scrollToFocus();
    }

    private void rebuild() {
        // Clears children and the position map together so they stay aligned.
        removeAllViews();
        mPositions.clear();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, null, this);
            if (child != null) {
                addView(child);
                mPositions.add(i);
            }
        }
        // Resets the scroll because the old offset may lie past the new content.
        scrollTo(0, 0);
        requestLayout();
        if (mFocusPositionManager != null) {
            // The focused child was just removed, so the focus manager is told to reset.
            mFocusPositionManager.resetFocused();
        }
    }

    @Override
    protected void onChildSelected(View child, int index) {
        // Indices outside the map are passed through unchanged.
        super.onChildSelected(child, index >= 0 && index < mPositions.size() ? mPositions.get(index) : index);
    }

    /** Children get the width they ask for, as in a HorizontalScrollView. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with an UNSPECIFIED width lets children take their wanted widths; the result
        // is kept as content width, and the view itself reports that width resolved against the
        // parent's spec, so it may be narrower than its content.
        super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
        mContentWidth = getMeasuredWidth();
        setMeasuredDimension(resolveSize(mContentWidth, widthMeasureSpec), getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        scrollToFocus();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        scrollToFocus();
    }

    private void scrollToFocus() {
        View focused = findFocus();
        // Nothing to do without a focused descendant, or before layout has given the view a width.
        if (focused == null || focused == this || getWidth() == 0) {
            return;
        }
        Rect r = new Rect();
        focused.getFocusedRect(r);
        offsetDescendantRectToMyCoords(focused, r);
        int[] location = new int[2];
        getLocationInWindow(location);
        // r is in this view's content coordinates; subtracting the centre's distance from this
        // view's left edge in the window gives the scroll that puts the focused centre there:
        // focus centre 900, centre x 640, view at window x 40 gives 900 - 600 = 300.
        int target = r.centerX() - (mCenterX - location[0]);
        // Clamped to 0..contentWidth + paddingRight - width: content 2000, padding 50 and width
        // 1280 allow at most 770; when the content is narrower than the view the upper bound is
        // negative and max makes it 0.
        target = Math.max(0, Math.min(target, mContentWidth + mManualPaddingRight - getWidth()));
        // Scrolling and resetting only on a change keeps each layout pass from resetting focus
        // again.
        if (target != getScrollX()) {
            scrollTo(target, getScrollY());
            if (mFocusPositionManager != null) {
                mFocusPositionManager.resetFocused();
            }
        }
    }
}
