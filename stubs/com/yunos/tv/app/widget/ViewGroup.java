package com.yunos.tv.app.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): the SDK's base of its own
 * containers, a plain android.view.ViewGroup.
 */
public abstract class ViewGroup extends android.view.ViewGroup {
    public ViewGroup(Context context) {
        super(context);
    }

    public ViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
