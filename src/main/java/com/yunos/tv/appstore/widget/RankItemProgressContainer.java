/*
 * Focus-aware linear layout whose focus rectangle is its own focused rect inset on all four sides
 * by dimension resources. The bottom inset is the same dimension HoriProgressView uses to shorten
 * its bar. A new FocusRectParams with 0.5 coefficients is built on every call.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.yunos.tv.app.widget.focus.params.FocusRectParams;
import com.yunos.tv.appmarket.R;

public class RankItemProgressContainer extends com.yunos.tv.app.widget.focus.FocusLinearLayout {

	public RankItemProgressContainer(final Context context) {
		super(context);
	}

	public RankItemProgressContainer(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public FocusRectParams getFocusParams() {
		final Rect r = new Rect();
		getFocusedRect(r);
		final int loffset = getResources().getDimensionPixelOffset(R.dimen.app_ranking_item_progress_margin_3dp);
		final int toffset = getResources().getDimensionPixelOffset(R.dimen.app_ranking_item_progress_margin_1dp);
		final int roffset = getResources().getDimensionPixelOffset(R.dimen.app_ranking_item_progress_margin_3dp);
		final int boffset = getResources().getDimensionPixelOffset(R.dimen.app_ranking_item_progress_margin_bootom);
		// Example: with insets of 3, 1, 3 and 5 pixels, a rect of 0,0,300,40 becomes 3,1,297,35.
		r.set(r.left + loffset, r.top + toffset, r.right - roffset, r.bottom - boffset);
		return new FocusRectParams(r, 0.5f, 0.5f);
	}
}
