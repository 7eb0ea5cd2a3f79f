/*
 * Focus-aware linear layout that reports its focus geometry to the library's focus framework.
 * Scaling is toggled by the caller, the rectangle from getFocusedRect is moved up by the layout's
 * own height, and the layout always reports itself finished and draws nothing around focus.
 * setManualPadding supplies the rectangle returned by getManualPadding.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.yunos.tv.app.widget.focus.params.FocusRectParams;

public class MoreBtnLayout extends com.yunos.tv.app.widget.focus.FocusLinearLayout {
	private boolean isScale;
	private float scale ;
	private Rect mManualPaddingRect;
	public MoreBtnLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MoreBtnLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MoreBtnLayout(Context context) {
		super(context);
	}
	

	
	public void setScale(boolean isScale){
		this.isScale = isScale;
	}
	
	public void setScaleCoef(float scale){
		this.scale = scale;  
	}

	@Override
	public boolean isScale() {
		return isScale;
	}
	
	@Override
	public void getFocusedRect(Rect r) {
		super.getFocusedRect(r);
		// Example: a rect of 0,0,100,40 becomes 0,-40,100,0, the area directly above this view.
		r.offset(0, -r.height());
	}
	
	@Override
	public int getItemWidth() {
        return getWidth();
	}
	
	@Override
	public int getItemHeight() {
        return getHeight();
	}
	
	@Override
	public boolean isFinished() {
		// Always reports that no animation is in progress.
		return true;
	}
	
	@Override
	public void drawBeforeFocus(Canvas canvas) {
	}
	
	@Override
	public void drawAfterFocus(Canvas canvas) {
	}

	public void setManualPadding(int l, int t, int r, int b) {
		mManualPaddingRect = new Rect();
		mManualPaddingRect.left = l;
		mManualPaddingRect.top = t;
		mManualPaddingRect.right = r;
		mManualPaddingRect.bottom = b;
	}

	@Override
	public Rect getManualPadding() {
		// Null until setManualPadding has been called.
		return mManualPaddingRect;
	}
	
	@Override
	public FocusRectParams getFocusParams() {
		View focused = getSelectedView();
		// While focused with a selected child, the inherited params are reused and rebuilt only
		// when missing or while scrolling. Otherwise they are set from the superclass's unshifted
		// focused rect with 0.5 coefficients.
		if ((hasFocus() || hasDeepFocus()) && focused != null ) {
			if (mFocusRectparams == null || isScrolling()) {
				reset();
			}
			return mFocusRectparams;
		} else {
			final Rect r = new Rect();
			super.getFocusedRect(r);
			mFocusRectparams.set(r, 0.5f, 0.5f);
			return mFocusRectparams;
		}
	}
}
