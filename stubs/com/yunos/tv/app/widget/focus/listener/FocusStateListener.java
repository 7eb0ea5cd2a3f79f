package com.yunos.tv.app.widget.focus.listener;

import android.view.View;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * told when a focus move starts and when it has finished.
 */
public interface FocusStateListener {
    void onFocusStart(View preFocusView, View curFocusView);

    void onFocusFinished(View preFocusView, View curFocusView);
}
