/*
 * Hosts an inflated recommendation layout and turns item clicks from its
 * FocusSpecificLocationLayout into position clicks for an AsOnClickListener. Every constructor
 * runs init, which inflates the layout, finds the location layout and installs the click bridge. A
 * click is forwarded only once both setOnItemClickListener and setAdapter have been called. The
 * clicked index picks an entry from the adapter's datas.positionList and is passed on with
 * datas.rank and the index itself, tagged RecType.RECOMMENDS.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.yunos.tv.app.widget.ViewGroup;
import com.yunos.tv.app.widget.focus.FocusLinearLayout;
import com.yunos.tv.app.widget.focus.FocusSpecificLocationLayout;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.adapter.DynamicLocationAdapter;
import com.yunos.tv.appstore.adapter.entity.AsOnClickListener;
import com.yunos.tv.appstore.adapter.entity.RecType;

public class DynamicLocationView extends FocusLinearLayout {

    private AsOnClickListener mClickListener;
    private LayoutInflater mInflater;
    private FocusSpecificLocationLayout mFocusWrap;
    private DynamicLocationAdapter mAdapter;

    public DynamicLocationView(Context context) {
        super(context);
        init(context);
    }

    public DynamicLocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DynamicLocationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root gets default layout params when added;
        // findViewById below searches this view's children, so the addView must come first.
        final View root = mInflater.inflate(R.layout.dynamic_recommend_layout, null);
        addView(root);
        mFocusWrap = (FocusSpecificLocationLayout) findViewById(R.id.focus_specific_location);
        mFocusWrap.setOnLocationItemClickListener(new FocusSpecificLocationLayout.OnLocationItemClickListener() {

            @Override
            public void onItemClick(final ViewGroup parent, final View view, final int position,
                    final long id) {
                // Clicks that arrive before both setters have run are dropped silently.
                if (mClickListener == null || mAdapter == null) {          
                	return;
                }
                // position is used directly as an index into datas.positionList, so it has to fall
                // within that list's range.
                mClickListener.onPositionClick(RecType.RECOMMENDS, mAdapter.datas.positionList.get(position),mAdapter.datas.rank,position);
            }
        });
        setFocusable(true);
    }

    public void setOnItemClickListener(final AsOnClickListener listener) {
        mClickListener = listener;
    }

    public void setAdapter(final DynamicLocationAdapter adapter) {
        // The adapter is kept here for the click bridge and also handed to the location layout,
        // which renders it.
        mAdapter = adapter;
        mFocusWrap.setAdapter(mAdapter);
    }
}
