package com.yunos.tv.app.widget.focus;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;

import com.yunos.tv.app.widget.ViewGroup;
import com.yunos.tv.app.widget.adapter.LocationAdapter;
import com.yunos.tv.app.widget.adapter.LocationItem;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): tiles from a LocationAdapter, each
 * at the place and size its LocationItem gives. The tiles take the focus; a click on one is
 * reported with its position.
 */
public class FocusSpecificLocationLayout extends ViewGroup {

    public interface OnLocationItemClickListener {
        void onItemClick(ViewGroup parent, View view, int position, long id);
    }

    private LocationAdapter<?> mAdapter;
    private OnLocationItemClickListener mListener;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public FocusSpecificLocationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setOnLocationItemClickListener(OnLocationItemClickListener listener) {
        mListener = listener;
    }

    public void setAdapter(LocationAdapter<?> adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            LocationItem item = mAdapter.getItem(i);
            View tile = mAdapter.getView(i, null, this);
            tile.setFocusable(true);
            tile.setFocusableInTouchMode(true);
            final int position = i;
            tile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClick(FocusSpecificLocationLayout.this, v, position, mAdapter.getItemId(position));
                    }
                }
            });
            addView(tile, new LayoutParams(item.getWidth(), item.getHeight()));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int right = 0;
        int bottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            LocationItem item = mAdapter.getItem(i);
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(item.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(item.getHeight(), MeasureSpec.EXACTLY));
            right = Math.max(right, item.getX() + item.getWidth());
            bottom = Math.max(bottom, item.getY() + item.getHeight());
        }
        setMeasuredDimension(resolveSize(right + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(bottom + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            LocationItem item = mAdapter.getItem(i);
            int x = getPaddingLeft() + item.getX();
            int y = getPaddingTop() + item.getY();
            getChildAt(i).layout(x, y, x + item.getWidth(), y + item.getHeight());
        }
    }
}
