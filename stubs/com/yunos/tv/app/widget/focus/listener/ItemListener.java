package com.yunos.tv.app.widget.focus.listener;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.yunos.tv.app.widget.focus.params.FocusRectParams;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * a focus item that tells FocusPositionManager where to draw the selector.
 */
public interface ItemListener {
    boolean isScale();

    int getItemWidth();

    int getItemHeight();

    void drawAfterFocus(Canvas canvas);

    void drawBeforeFocus(Canvas canvas);

    boolean isFinished();

    /** Outset of the selector around the focus rect, or null. */
    Rect getManualPadding();

    /** The focus rect in this view's own coordinates. */
    FocusRectParams getFocusParams();
}
