/*
 * Draws an animated progress bar as two rounded rectangles in flat colours: the background spans
 * the whole view and the progress is inset by one pixel. Progress animates the same way as in
 * HoriProgressView: setProgress starts a Scroller and each onDraw steps it and invalidates until
 * it finishes. Drawing is always clipped to the area below the top padding, which is captured once
 * in init.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.yunos.tv.as.lib.ALog;

public class SmallHoriProgressView extends View {
	private final static String TAG = "ProgressView";
	int boundProgress;
	int reservedFlag;
	private Paint mProgressPaint = new Paint();
	private Paint mBackgroundPaint = new Paint();
	private RectF roundRect = new RectF();
	private RectF backgroundRect = new RectF();
	private Rect realRect = new Rect();
	private Rect progressRect;
	private Rect rect = new Rect();
	/**
	 * Corner radius in pixels, shared by all instances and used for both rectangles.
	 */
	private static int ROUND_RADIUS = 3;
	private int mProgress;
	private Scroller mScroller;
	long mStartTime;
	private int mPaddingTop;
	
	public SmallHoriProgressView(Context context) {
		super(context);
		init(context);
	}

	public SmallHoriProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void setProcessColor(int color){
		mProgressPaint.setColor(color);
	}
	
	@Override
	public void setBackgroundColor(int color){
		mBackgroundPaint.setColor(color);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	void init(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator());
		progressRect = new Rect();
		mProgressPaint.setAntiAlias(true);
		mBackgroundPaint.setAntiAlias(true);
		mPaddingTop = getPaddingTop();
	}
	
	public void setProgress(final int progress, final int duration) {
		logd("setProgress mProgress = "+mProgress+" , progress = "+progress);
		final int now = mProgress;
		final int dest = progress;
		
		if (dest > 0) {
			// A positive target removes any background drawable, leaving the painted background
			// rectangle.
			this.setBackgroundDrawable(null);
		}
		
		// Progress is expected in 0 to 100 and is not clamped.
		mScroller.startScroll(now, 0, dest - now, 0, // 滚动从now到dest
				duration); // 花费duration毫秒
		updateProgress();
	}

	public int getProgress() {
		return mProgress;
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		if (this.getVisibility() == View.VISIBLE) {
			final int count = canvas.save();
			canvas.clipRect(realRect);
			drawFrame(canvas);
			
			canvas.restoreToCount(count);
			if (!mScroller.isFinished()) {
				updateProgress();
			}
		}
	}
		
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 裁剪上部的圆角
		rect.set(0, 0, getWidth(), getHeight());
		realRect.set(0, mPaddingTop, getWidth(), getHeight());
		logd("onLayout "+getId()+" , rect:"+rect+" , realRect:"+realRect);
	}

	private void drawFrame(final Canvas canvas) {
		drawProgress(canvas);
	}

	private void drawProgress(final Canvas canvas) {
		computeProgressRect();
		// The background is drawn first so the progress rectangle lies on top of it.
		canvas.drawRoundRect(backgroundRect, ROUND_RADIUS, ROUND_RADIUS, mBackgroundPaint);
		canvas.drawRoundRect(roundRect, ROUND_RADIUS, ROUND_RADIUS, mProgressPaint);
	}

	private void computeProgressRect() {
		backgroundRect.set(rect);
		progressRect.set(rect);
		// Example: 200 by 10 pixels at progress 50 gives 0,0,100,10, then 1,1,99,9 after the
		// one-pixel inset below.
		progressRect.right = (int) (progressRect.left + (mProgress / 100.0f * progressRect.width()));
		progressRect.top += 1;
		progressRect.left += 1;
		progressRect.bottom -= 1;
		progressRect.right -= 1;
		roundRect.set(progressRect);
	}

	private void updateProgress() {
		// Stops invalidating once the scroller reports that the scroll has ended.
		if (mScroller.computeScrollOffset()) {
			mProgress = mScroller.getCurrX();
			invalidate();

		}
	}

	static void logd(final String msg){
	    ALog.d(TAG, msg);
	}
}
