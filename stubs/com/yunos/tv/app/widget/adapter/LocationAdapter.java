package com.yunos.tv.app.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * the adapter that fills a FocusSpecificLocationLayout from a LocationData; its subclass reads
 * the data.
 */
public abstract class LocationAdapter<T extends LocationData> extends BaseAdapter {
    protected T mLocationData;
    protected LayoutInflater mInflater;

    public LocationAdapter(Context context, T data) {
        mLocationData = data;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public abstract LocationItem getItem(int position);
}
