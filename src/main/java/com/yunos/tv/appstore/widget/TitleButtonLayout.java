/*
 * A focus-aware horizontal layout that changes the focus rectangle it reports. Its overridden
 * getFocusedRect is shifted right by its own width. getFocusParams, with no focus or no selected
 * view, fills the stored params from the base class's unshifted rectangle, centred at 0.5, 0.5.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.yunos.tv.app.widget.focus.FocusLinearLayout;
import com.yunos.tv.app.widget.focus.params.FocusRectParams;

public class TitleButtonLayout extends FocusLinearLayout{

	public TitleButtonLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}
	public TitleButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TitleButtonLayout(Context context) {
		super(context);
	}
	
	@Override
    public FocusRectParams getFocusParams() {
    	View v = getSelectedView();
    	
        // Because && binds tighter than ||, this branch runs when neither focus flag is set, or
        // whenever no view is selected.
        if (!hasFocus() && !hasDeepFocus() || v == null) {
			Rect r = new Rect();
            super.getFocusedRect(r);
            mFocusRectparams.set(r, 0.5f, 0.5f);
            return mFocusRectparams;
        }
		if(null == mFocusRectparams || isScrolling()) reset();
        return mFocusRectparams;
    }
	@Override
	public void getFocusedRect(Rect r) {
		super.getFocusedRect(r);
		// The rectangle moves right by exactly its width, e.g. (10,0,60,20) becomes (60,0,110,20).
		r.offset(r.width(), 0);
	}
}
