package com.yunos.tv.app.widget.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * the tiles of a FocusSpecificLocationLayout.
 */
public class LocationData {
    private List<LocationItem> mLocationList = new ArrayList<LocationItem>();

    public void setLocationList(List<LocationItem> locationList) {
        mLocationList = locationList != null ? locationList : new ArrayList<LocationItem>();
    }

    public int getDataCount() {
        return mLocationList.size();
    }

    public LocationItem getItem(int position) {
        return mLocationList.get(position);
    }

    public int getViewTypeCount() {
        int count = 1;
        for (LocationItem item : mLocationList) {
            count = Math.max(count, item.getType() + 1);
        }
        return count;
    }
}
