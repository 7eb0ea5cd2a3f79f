/*
 * Subclasses the widget library's FocusPositionManager with its three constructors and no added
 * behaviour, serving as the common base of the grid focus managers.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.util.AttributeSet;

public class FixDownUpEventFocusMgr extends com.yunos.tv.app.widget.focus.FocusPositionManager {
	
	public FixDownUpEventFocusMgr(Context context) {
		super(context);
	}

	public FixDownUpEventFocusMgr(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public FixDownUpEventFocusMgr(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
