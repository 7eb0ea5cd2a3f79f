/*
 * Frame layout used as an app card that supplies focus information. Its ItemListener methods
 * report no scaling, zero size, no extra drawing and no manual padding. getFocusParams gives the
 * focus rectangle inset by four dimension offsets.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yunos.tv.app.widget.focus.listener.ItemListener;
import com.yunos.tv.app.widget.focus.params.FocusRectParams;
import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.res.ResUtil;

public class AppInfoCardLayout extends FrameLayout implements ItemListener {

    public AppInfoCardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AppInfoCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppInfoCardLayout(Context context) {
        super(context);
    }

    @Override
    public boolean isScale() {
        return false;
    }

    @Override
    public int getItemWidth() {
        // Zero width and height are reported for every card.
        return 0;
    }

    @Override
    public int getItemHeight() {
        return 0;
    }

    @Override
    public void drawAfterFocus(Canvas c) {

    }

    @Override
    public void drawBeforeFocus(Canvas c) {

    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public Rect getManualPadding() {
        // null means no manual padding is given.
        return null;
    }

    /**
     * Starts from the focused rect and moves each edge inward by its own dimension; for example,
     * rect (0, 0, 200, 300) with all offsets 10 becomes (10, 10, 190, 290).
     */
    @Override
    public FocusRectParams getFocusParams() {
        Rect r = new Rect();
        this.getFocusedRect(r);
        //adjust the position
        int leftOffset = ResUtil.getDimension(R.dimen.app_info_card_focus_left_offset);
        int rightOffset = ResUtil.getDimension(R.dimen.app_info_card_focus_right_offset);
        int topOffset = ResUtil.getDimension(R.dimen.app_info_card_focus_top_offset);
        int bottomOffset = ResUtil.getDimension(R.dimen.app_info_card_focus_bottom_offset);
        r.set(r.left + leftOffset, r.top + topOffset, r.right - rightOffset, r.bottom - bottomOffset);
        return new FocusRectParams(r, 0.5f, 0.5f);
    }
}
