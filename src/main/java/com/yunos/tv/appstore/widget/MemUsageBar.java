package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The storage bar of My apps: coloured segments, left to right, over a grey track. Each entry
 * covers its fraction of the width.
 */
public class MemUsageBar extends View {
    private final ArrayList<Float> mFractions = new ArrayList<Float>();
    private final ArrayList<Integer> mColors = new ArrayList<Integer>();
    private final Paint mPaint = new Paint();

    public MemUsageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Total bytes of the data partition, which holds the app's own files. */
    public long getTotalSize() {
        return getContext().getFilesDir().getTotalSpace();
    }

    /** Available bytes of the data partition. */
    public long getFreeSize() {
        return getContext().getFilesDir().getUsableSpace();
    }

    public void clear() {
        mFractions.clear();
        mColors.clear();
    }

    public void addEntry(float fraction, int color) {
        // 0/0 gives NaN when the size is unknown; such an entry covers nothing.
        mFractions.add(Float.isNaN(fraction) ? 0f : Math.max(0f, Math.min(1f, fraction)));
        mColors.add(color);
    }

    public String getSizeString(long bytes) {
        return Formatter.formatFileSize(getContext(), bytes);
    }

    public void commit() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        mPaint.setColor(Color.GRAY);
        canvas.drawRect(left, top, left + width, bottom, mPaint);
        for (int i = 0; i < mFractions.size(); i++) {
            float right = left + mFractions.get(i) * width;
            mPaint.setColor(mColors.get(i));
            canvas.drawRect(left, top, right, bottom, mPaint);
            left = right;
        }
    }
}
