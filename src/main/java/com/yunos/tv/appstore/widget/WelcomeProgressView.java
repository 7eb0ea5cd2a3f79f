/*
 * Shows an animated progress bar whose value runs from 0 to 1000. setProgress starts a
 * decelerating Scroller from the current value toward the target. Each redraw pulls the scroller's
 * current value, notifies the listener when it changes and invalidates again, so drawing keeps
 * itself going until the scroll ends. The bar is drawn as two background strips split at a
 * blinking indicator.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.as.lib.ALog;

public class WelcomeProgressView extends View {
	private static final String TAG = "WelcomeProgressView";
	private Scroller mScroller;
	/**
	 * Progress in thousandths; 1000 is complete.
	 */
	private int mProgress;
	private int mProgressX;
	private Bitmap mDarkProgressDrawable;
	private Bitmap mLightProgressDrawable;
	private Bitmap mBackProgressBgDrawable;
	private Bitmap mFrontProgressBgDrawable;
	private int width;
	private int leftOffset;
	private int rightOffset;
	private int topOffset;

	private int count;

	public interface OnProgressChangedListener {
		public void onProgressChanged(int progress);
	}

	private OnProgressChangedListener mListener;

	public void setOnProgressChangedListener(OnProgressChangedListener l) {
		mListener = l;
	}

	public WelcomeProgressView(Context context) {
		super(context);
		init(context);
	}
	
	public WelcomeProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	void init(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator());
		mDarkProgressDrawable = BitmapFactory.decodeResource(getResources(),
				R.drawable.welcome_pro01);
		mLightProgressDrawable = BitmapFactory.decodeResource(getResources(),
				R.drawable.welcome_pro02);
		mBackProgressBgDrawable = BitmapFactory.decodeResource(getResources(),
				R.drawable.welcome_pro_bg01);
		mFrontProgressBgDrawable = BitmapFactory.decodeResource(getResources(),
				R.drawable.welcome_pro_bg02);

		leftOffset = ResUtil.getDimension( R.dimen.welcome_proview_left_offset);
		rightOffset = ResUtil.getDimension( R.dimen.welcome_proview_right_offset);
		topOffset = ResUtil.getDimension( R.dimen.welcome_proview_top_offset);
	}

	public void setProgress(int progress, int duration) {
		logd("setProgress mProgress = " + mProgress + " , progress = " + progress);
		// Starts from the last shown value, so a call mid-animation continues from there; duration
		// is in milliseconds.
		mScroller.startScroll(mProgress, 0, progress - mProgress, 0, duration);
		// Starting the scroll makes computeScrollOffset true, so this invalidates and begins the
		// draw loop.
		updateProgress();		
	}

	public int getProgress() {
		return mProgress;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Cached for computeProgress; before the first layout it is 0.
		width = getWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getVisibility() == View.VISIBLE) {
			int saveCount = canvas.save();
			drawFrame(canvas);
			canvas.restoreToCount(saveCount);
			if (!mScroller.isFinished()) {
				updateProgress();
			}
		}
	}

	private void drawFrame(Canvas canvas) {
		drawProgress(canvas);
	}

	private void drawProgress(Canvas canvas) {
		computeProgress();
		// draw bar.
		canvas.drawBitmap(mBackProgressBgDrawable, 0, topOffset, null);
		// The front strip starts at the indicator's centre, covering the bar to its right.
		canvas.drawBitmap(mFrontProgressBgDrawable, mProgressX + mDarkProgressDrawable.getWidth() / 2, topOffset, null);

		// the indicator blinks: dark for frames 0-4, light for frames 5-9, until progress is complete.
		if (count >= 5 && mProgress != 1000) {
			if (count >= 5 && count <= 9) {
				canvas.drawBitmap(mLightProgressDrawable, mProgressX, 0, null);
				// Returning here skips count++, so the next frame restarts at 0; at progress 1000
				// only the dark image is drawn, and count keeps rising.
				if (count == 9) {
					count = 0;
					return;
				}
			}
		} else {
			canvas.drawBitmap(mDarkProgressDrawable, mProgressX, 0, null);
		}
		count++;
	}

	private void computeProgress() {
		// With width 600, indicator 40 and both offsets 10, the span is 580; progress 500 gives
		// 290 - 10 = 280, and progress 0 places the indicator 10 px left of the view.
		mProgressX = (int)(mProgress / 1000f * (width - mDarkProgressDrawable.getWidth() + leftOffset + rightOffset)) - leftOffset;
	}
	
	private void updateProgress() {
		if (mScroller.computeScrollOffset()) {
			if (mProgress != mScroller.getCurrX()) {
				mProgress = mScroller.getCurrX();
				// The listener must be set before setProgress, and it fires only when the integer
				// value changes.
				mListener.onProgressChanged(mProgress);
			}
			invalidate();
		}
	}
	
	public void freeMemory() {
		// After this the bitmaps cannot be drawn, so the view must not draw again.
		mDarkProgressDrawable.recycle();
		mLightProgressDrawable.recycle();
		mFrontProgressBgDrawable.recycle();
		mBackProgressBgDrawable.recycle();
	}
	
	static void logd(String msg) {
		ALog.d(TAG, msg);
	}
}
