package com.yunos.tv.app.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListAdapter;

import com.yunos.tv.app.widget.focus.listener.ItemSelectedListener;
import com.yunos.tv.app.widget.focus.listener.OnScrollListener;

import java.util.ArrayList;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): the base of its lists and grids.
 * One focus stop that keeps its own selection. Every header and every adapter item is a child,
 * so child i shows position i (getFirstVisiblePosition() is 0). Items are placed in lines along
 * the scroll axis (columns of a horizontal grid, rows of a vertical one), mNumLines items across,
 * each header on a line of its own. D-pad keys move the selection, which is scrolled into view;
 * ENTER clicks it. No animation.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {
    public static final int INVALID_POSITION = -1;

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(AdapterView<?> parent);
    }

    protected T mAdapter;
    protected final ArrayList<View> mHeaderViews = new ArrayList<View>();
    /** True when the view scrolls vertically (its lines are rows). */
    protected boolean mVertical;
    /** Items across one line. */
    protected int mNumLines = 1;
    protected int mHorizontalSpacing;
    protected int mVerticalSpacing;
    protected int mSelectedPosition = INVALID_POSITION;
    /** Set by setAdapter, for the first layout that has data. */
    protected boolean mNewAdapter;
    protected boolean mFlipForward;
    private boolean mDataChanged;
    private int mContentEnd;
    private int[] mMajor = new int[0];
    private int[] mMinor = new int[0];
    private final ArrayList<Integer> mViewTypes = new ArrayList<Integer>();

    protected OnItemClickListener mOnItemClickListener;
    protected OnItemSelectedListener mOnItemSelectedListener;
    protected ItemSelectedListener mItemSelectedListener;
    protected OnScrollListener mOnScrollListener;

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

    public AdapterView(Context context) {
        super(context);
        init();
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public T getAdapter() {
        return mAdapter;
    }

    public void setAdapter(T adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mSelectedPosition = INVALID_POSITION;
        mNewAdapter = true;
        scrollTo(0, 0);
        rebuild();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public void setOnItemSelectedListener(ItemSelectedListener listener) {
        mItemSelectedListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setHorizontalSpacing(int spacing) {
        mHorizontalSpacing = spacing;
        requestLayout();
    }

    public void setVerticalSpacing(int spacing) {
        mVerticalSpacing = spacing;
        requestLayout();
    }

    public void addHeaderView(View v) {
        mHeaderViews.add(v);
        rebuild();
    }

    public boolean removeHeaderView(View v) {
        boolean removed = v != null && mHeaderViews.remove(v);
        if (removed) {
            rebuild();
        }
        return removed;
    }

    public void clearHeaderViewInfo() {
        mHeaderViews.clear();
        rebuild();
    }

    public int getHeaderViewsCount() {
        return mHeaderViews.size();
    }

    protected int itemCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    public int getFirstVisiblePosition() {
        return getChildCount() > 0 ? 0 : INVALID_POSITION;
    }

    /** The last position whose view starts inside the visible part. */
    public int getLastVisiblePosition() {
        int end = scrollPos() + viewSize();
        int last = INVALID_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            if (start(getChildAt(i)) < end) {
                last = i;
            }
        }
        return last;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public View getSelectedView() {
        return mSelectedPosition >= 0 ? getChildAt(mSelectedPosition) : null;
    }

    public void setSelection(int position) {
        if (position >= 0 && position < getChildCount()) {
            selectPosition(position, false);
        }
    }

    protected long getItemIdAt(int position) {
        int h = mHeaderViews.size();
        return position < h || mAdapter == null ? -1 : mAdapter.getItemId(position - h);
    }

    /** Fills the children again from the headers and the adapter. */
    protected void rebuild() {
        ArrayList<View> old = new ArrayList<View>();
        for (int i = getChildCount() - mViewTypes.size(); i < getChildCount(); i++) {
            old.add(getChildAt(i));
        }
        ArrayList<Integer> oldTypes = new ArrayList<Integer>(mViewTypes);
        removeAllViewsInLayout();
        mViewTypes.clear();
        for (View header : mHeaderViews) {
            if (header.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) header.getParent()).removeView(header);
            }
            addChild(header);
        }
        int count = itemCount();
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            View convert = i < old.size() && oldTypes.get(i) == type ? old.get(i) : null;
            View v = mAdapter.getView(i, convert, this);
            addChild(v != null ? v : new View(getContext()));
            mViewTypes.add(type);
        }
        int total = getChildCount();
        if (mSelectedPosition >= total) {
            mSelectedPosition = total - 1;
        }
        View selected = getSelectedView();
        if (selected != null) {
            selected.setSelected(hasFocus());
        }
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    private void addChild(View v) {
        LayoutParams lp = v.getLayoutParams();
        addViewInLayout(v, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private static int childSpec(int lpSize, int available) {
        if (lpSize >= 0) {
            return MeasureSpec.makeMeasureSpec(lpSize, MeasureSpec.EXACTLY);
        }
        if (available < 0) {
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        return MeasureSpec.makeMeasureSpec(available,
                lpSize == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
    }

    private int major(View v) {
        return mVertical ? v.getMeasuredHeight() : v.getMeasuredWidth();
    }

    private int minor(View v) {
        return mVertical ? v.getMeasuredWidth() : v.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int majorSpacing = mVertical ? mVerticalSpacing : mHorizontalSpacing;
        int minorSpacing = mVertical ? mHorizontalSpacing : mVerticalSpacing;
        int majorStart = mVertical ? getPaddingTop() : getPaddingLeft();
        int majorPadEnd = mVertical ? getPaddingBottom() : getPaddingRight();
        int minorStart = mVertical ? getPaddingLeft() : getPaddingTop();
        int minorPadEnd = mVertical ? getPaddingRight() : getPaddingBottom();
        int minorSpec = mVertical ? widthMeasureSpec : heightMeasureSpec;
        int across = MeasureSpec.getMode(minorSpec) == MeasureSpec.UNSPECIFIED ? -1
                : Math.max(0, MeasureSpec.getSize(minorSpec) - minorStart - minorPadEnd);
        int cell = across < 0 ? -1 : Math.max(0, (across - (mNumLines - 1) * minorSpacing) / mNumLines);
        int h = mHeaderViews.size();
        int n = getChildCount();
        int cellMinor = 0;
        int cellMajor = 0;
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int majorSpec = childSpec(mVertical ? lp.height : lp.width, -1);
            int crossSpec = childSpec(mVertical ? lp.width : lp.height, i < h ? across : cell);
            child.measure(mVertical ? crossSpec : majorSpec, mVertical ? majorSpec : crossSpec);
            if (i >= h) {
                cellMinor = Math.max(cellMinor, minor(child));
                cellMajor = Math.max(cellMajor, major(child));
            }
        }
        // every item gets the same cell, as in a grid
        for (int i = h; i < n; i++) {
            View child = getChildAt(i);
            if (major(child) != cellMajor || minor(child) != cellMinor) {
                int majorSpec = MeasureSpec.makeMeasureSpec(cellMajor, MeasureSpec.EXACTLY);
                int crossSpec = MeasureSpec.makeMeasureSpec(cellMinor, MeasureSpec.EXACTLY);
                child.measure(mVertical ? crossSpec : majorSpec, mVertical ? majorSpec : crossSpec);
            }
        }
        mMajor = new int[n];
        mMinor = new int[n];
        int pos = majorStart;
        int line = -1;
        int lineSize = 0;
        int minorEnd = minorStart;
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            int l = i < h ? i : h + (i - h) / mNumLines;
            if (l != line) {
                if (line >= 0) {
                    pos += lineSize + majorSpacing;
                }
                line = l;
                lineSize = 0;
            }
            int slot = i < h ? 0 : (i - h) % mNumLines;
            mMajor[i] = pos;
            mMinor[i] = minorStart + slot * (cellMinor + minorSpacing);
            lineSize = Math.max(lineSize, major(child));
            minorEnd = Math.max(minorEnd, mMinor[i] + minor(child));
        }
        mContentEnd = (line >= 0 ? pos + lineSize : majorStart) + majorPadEnd;
        int contentMinor = minorEnd + minorPadEnd;
        setMeasuredDimension(resolveSize(mVertical ? contentMinor : mContentEnd, widthMeasureSpec),
                resolveSize(mVertical ? mContentEnd : contentMinor, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = Math.min(getChildCount(), mMajor.length);
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            int x = mVertical ? mMinor[i] : mMajor[i];
            int y = mVertical ? mMajor[i] : mMinor[i];
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
        int max = Math.max(0, mContentEnd - viewSize());
        if (scrollPos() > max) {
            scrollToMajor(max);
        }
        if (mSelectedPosition >= 0) {
            scrollToPosition(mSelectedPosition);
        } else if (isFocused() && getChildCount() > 0) {
            // focused while it was empty: the data has come
            int p = lookForSelectablePosition(0, true);
            if (p >= 0) {
                selectPosition(p, true);
            }
        }
        if (mDataChanged) {
            mDataChanged = false;
            onDataLaidOut();
        }
    }

    /** Called after a layout that placed newly built children. */
    protected void onDataLaidOut() {
    }

    private int scrollPos() {
        return mVertical ? getScrollY() : getScrollX();
    }

    private int viewSize() {
        return mVertical ? getHeight() : getWidth();
    }

    private int start(View v) {
        return mVertical ? v.getTop() : v.getLeft();
    }

    private void scrollToMajor(int pos) {
        scrollTo(mVertical ? 0 : pos, mVertical ? pos : 0);
    }

    /** Scrolls the least needed to show the position; returns whether it scrolled. */
    protected boolean scrollToPosition(int position) {
        View child = getChildAt(position);
        int size = viewSize();
        if (child == null || size == 0) {
            return false;
        }
        int padStart = mVertical ? getPaddingTop() : getPaddingLeft();
        int padEnd = mVertical ? getPaddingBottom() : getPaddingRight();
        int s = start(child);
        int e = mVertical ? child.getBottom() : child.getRight();
        int current = scrollPos();
        int target = current;
        if (e > target + size - padEnd) {
            target = e - size + padEnd;
        }
        if (s < target + padStart) {
            target = s - padStart;
        }
        target = Math.max(0, Math.min(target, mContentEnd - size));
        if (target == current) {
            return false;
        }
        mFlipForward = target > current;
        onFlipStart();
        scrollToMajor(target);
        if (mOnScrollListener != null) {
            int first = getFirstVisiblePosition();
            int last = getLastVisiblePosition();
            mOnScrollListener.onScroll(this, first, last - first + 1, getChildCount());
            mOnScrollListener.onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);
        }
        onFlipFinished();
        return true;
    }

    protected void onFlipStart() {
    }

    protected void onFlipFinished() {
    }

    protected void onSelectionStart(View previous, View current) {
    }

    protected void onSelectionFinished(View previous, View current) {
    }

    /** Makes the position the selection and reports it (also when unchanged if always is set). */
    protected void selectPosition(int position, boolean always) {
        if (position == mSelectedPosition && !always) {
            return;
        }
        View previous = getSelectedView();
        View current = getChildAt(position);
        onSelectionStart(previous, current);
        if (previous != null) {
            previous.setSelected(false);
        }
        mSelectedPosition = position;
        if (current != null) {
            current.setSelected(hasFocus());
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemSelected(this, current, position, getItemIdAt(position));
            }
            if (mItemSelectedListener != null) {
                mItemSelectedListener.onItemSelected(current, position, true, this);
            }
        }
        scrollToPosition(position);
        onSelectionFinished(previous, current);
        invalidate();
    }

    protected boolean isEnabledAt(int position) {
        int h = mHeaderViews.size();
        return position < h || !(mAdapter instanceof ListAdapter) || ((ListAdapter) mAdapter).isEnabled(position - h);
    }

    /** The nearest enabled position from the given one in that direction, or INVALID_POSITION. */
    protected int lookForSelectablePosition(int position, boolean lookDown) {
        int total = getChildCount();
        if (lookDown) {
            for (int p = Math.max(0, position); p < total; p++) {
                if (isEnabledAt(p)) {
                    return p;
                }
            }
        } else {
            for (int p = Math.min(position, total - 1); p >= 0; p--) {
                if (isEnabledAt(p)) {
                    return p;
                }
            }
        }
        return INVALID_POSITION;
    }

    /** The position one step from the selection in that direction (View.FOCUS_*), or INVALID_POSITION. */
    protected int findNextPosition(int direction) {
        int p = mSelectedPosition;
        int total = getChildCount();
        if (p < 0 || p >= total) {
            return lookForSelectablePosition(0, true);
        }
        boolean forward = direction == FOCUS_RIGHT || direction == FOCUS_DOWN;
        boolean alongLines = (direction == FOCUS_DOWN || direction == FOCUS_UP) == mVertical;
        int h = mHeaderViews.size();
        if (p < h) {
            int next = forward ? p + 1 : p - 1;
            return alongLines && next >= 0 && next < total ? next : INVALID_POSITION;
        }
        int a = p - h;
        int count = total - h;
        if (alongLines) {
            if (forward) {
                if (a + mNumLines < count) {
                    return p + mNumLines;
                }
                return a / mNumLines < (count - 1) / mNumLines ? total - 1 : INVALID_POSITION;
            }
            return a >= mNumLines ? p - mNumLines : (h > 0 ? h - 1 : INVALID_POSITION);
        }
        int slot = a % mNumLines;
        if (forward) {
            return slot < mNumLines - 1 && a + 1 < count ? p + 1 : INVALID_POSITION;
        }
        return slot > 0 ? p - 1 : INVALID_POSITION;
    }

    /** The position a D-pad key moves to; subclasses may change it. */
    protected int nextSelection(int direction) {
        return findNextPosition(direction);
    }

    /** The View.FOCUS_* direction of a D-pad key, or 0. */
    public static int directionOf(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            return FOCUS_LEFT;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            return FOCUS_RIGHT;
        case KeyEvent.KEYCODE_DPAD_UP:
            return FOCUS_UP;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            return FOCUS_DOWN;
        default:
            return 0;
        }
    }

    private static boolean isConfirmKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int direction = directionOf(keyCode);
        if (direction != 0) {
            int next = nextSelection(direction);
            if (next < 0 || next == mSelectedPosition) {
                return false;
            }
            selectPosition(next, false);
            return true;
        }
        if (isConfirmKey(keyCode)) {
            return getSelectedView() != null;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isConfirmKey(keyCode) && getSelectedView() != null) {
            performSelectedClick();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** ENTER on the selection. */
    protected void performSelectedClick() {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(this, getSelectedView(), mSelectedPosition, getItemIdAt(mSelectedPosition));
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            int p = mSelectedPosition;
            if (p < 0 || p >= getChildCount()) {
                p = lookForSelectablePosition(0, true);
            }
            if (p >= 0) {
                selectPosition(p, true);
            }
        } else if (getSelectedView() != null) {
            getSelectedView().setSelected(false);
        }
    }

    /** The selected item's rect, so that focus searches leave from it. */
    @Override
    public void getFocusedRect(Rect r) {
        View selected = getSelectedView();
        if (selected != null) {
            r.set(selected.getLeft(), selected.getTop(), selected.getRight(), selected.getBottom());
        } else {
            super.getFocusedRect(r);
        }
    }
}
