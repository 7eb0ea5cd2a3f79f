package com.yunos.tv.app.widget.focus.listener;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * the selector that FocusPositionManager draws around the focused item.
 */
public interface DrawListener {
    void setRect(Rect rect);

    void draw(Canvas canvas);
}
