package com.yunos.tv.app.widget.focus;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.yunos.tv.app.widget.focus.listener.DrawListener;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * a selector that draws one drawable over the given rect.
 */
public class StaticFocusDrawable implements DrawListener {
    private final Drawable mDrawable;
    private final Rect mRect = new Rect();

    public StaticFocusDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    @Override
    public void setRect(Rect rect) {
        mRect.set(rect);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mDrawable != null && !mRect.isEmpty()) {
            mDrawable.setBounds(mRect);
            mDrawable.draw(canvas);
        }
    }
}
