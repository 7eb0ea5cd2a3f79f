package com.yunos.tv.app.widget.focus.listener;

import android.view.View;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * told when a container's item becomes the selected (focused) one.
 */
public interface ItemSelectedListener {
    void onItemSelected(View selectedView, int position, boolean isSelected, View parent);
}
