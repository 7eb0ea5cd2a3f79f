package com.yunos.tv.app.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the vendor TV UI SDK loading spinner (no registry serves it): an indeterminate
 * android.widget.ProgressBar.
 */
public class ProgressBar extends android.widget.ProgressBar {
    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        setIndeterminate(true);
    }
}
