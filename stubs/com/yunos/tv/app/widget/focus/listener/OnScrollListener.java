package com.yunos.tv.app.widget.focus.listener;

import android.view.ViewGroup;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * told when a list or grid scrolls.
 */
public interface OnScrollListener {
    int SCROLL_STATE_IDLE = 0;

    void onScrollStateChanged(ViewGroup parent, int scrollState);

    void onScroll(ViewGroup parent, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
