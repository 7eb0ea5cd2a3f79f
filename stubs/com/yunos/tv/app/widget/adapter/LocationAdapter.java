package com.yunos.tv.app.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * the adapter that fills a FocusSpecificLocationLayout from a LocationData.
 */
public abstract class LocationAdapter<T extends LocationData> extends BaseAdapter {
    protected T mLocationData;
    protected LayoutInflater mInflater;

    public LocationAdapter(Context context, T data) {
        mLocationData = data;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mLocationData.getDataCount();
    }

    @Override
    public LocationItem getItem(int position) {
        return mLocationData.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return mLocationData.getViewTypeCount();
    }
}
