/*
 * Draws an animated horizontal progress bar from a caller-supplied bitmap, over an optional
 * background drawable, with optional centred text. setProgress starts a Scroller from the current
 * value to the target; each onDraw pulls the next value through updateProgress and invalidates
 * again until the scroller finishes, so the animation advances one step per frame. onLayout
 * derives the full and top-clipped rectangles and boundProgress, at or below which the bar's right
 * end is drawn square and beyond which the bitmap's rounded end is shown. setProcessBitmap must be
 * called before the first draw, since drawProgress reads the bitmap's size unconditionally.
 */
package com.yunos.tv.appstore.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.yunos.tv.appmarket.R;
import com.yunos.tv.appstore.res.ResUtil;
import com.yunos.tv.as.lib.ALog;

public class HoriProgressView extends View {
    private final static int DEFAULT_TEXT_COLOR = 0xffffffff;
    private final static String TAG = "ProgressView";
    // 渐变长度，百分比
    int boundProgress;
    int reservedFlag;
    private Matrix mShaderMatrix = new Matrix();
    private Paint mBitmapPaint = new Paint();
    private BitmapShader mBitmapShader;
    private Bitmap processBitmap = null;
    private Drawable mProgressBgDrawable;
    private RectF mBitmapRect = new RectF();
    private RectF roundRect = new RectF();
    private Rect realRect = new Rect();
    /**
     * Part of rect covered by the current progress, recomputed on every draw.
     */
    private Rect progressRect;
    private RectF rectF = new RectF();//全局的frame
    private RectF rectSrc = new RectF();
    private Rect rect = new Rect();
    /**
     * Bounds of mProgressBgDrawable, shortened at the bottom for partial progress when
     * dynamticBgEnable is set.
     */
    private Rect dynamticBgRect = new Rect();
    /**
     * Corner radius in pixels from ResUtil, set in init; it stays zero in edit mode.
     */
    private int ROUND_RADIUS;
    private Paint mTextPaint;
    private int DEFAULT_TEXT_SIZE;
    private int mProgress;
    private int mTextColor;
    private int mTextSize;
    private String mText;
    private Rect mTextBounds;
    private Scroller mScroller;
    long mStartTime;
    
    /**
     * Read once in init, so padding changed later does not move realRect.
     */
    private int mPaddingTop;
    
    // 是否强制裁剪上部的圆角部分
    private boolean clipTopCorner = true;

    /**
     * 是否在进度不为0且不为100时缩短进度条背景图和进度条的底部。
     */
    private boolean dynamticBgEnable = false;
  
    public HoriProgressView(Context context) {
        super(context);
        init(context, null);
    }

    public HoriProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void setProcessBitmap(Bitmap processBitmap) {
        this.processBitmap = processBitmap;	
    }

    public void setProgressBgDrawable(final Drawable drawable) {
        mProgressBgDrawable = drawable;
    }

    /**
     * Sets the value without invalidating or stopping the scroller, so a scroll still running
     * overwrites it at its next step.
     */
    public void resetProgress() {
        mProgress = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    void init(Context context, AttributeSet attrs) {

        // The decelerating interpolator makes the bar slow down as it approaches the target.
        mScroller = new Scroller(context, new DecelerateInterpolator());
        progressRect = new Rect();
        mTextPaint = new Paint();
        rectF = new RectF();
        mBitmapPaint.setAntiAlias(true);
        mTextBounds = new Rect();
        mPaddingTop = getPaddingTop();
        if (!isInEditMode()) {

            DEFAULT_TEXT_SIZE = ResUtil.getDimension(R.dimen.hori_progress_view_text_size);
            if (attrs != null) {
                final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                        R.styleable.HoriProgressView);
                // Without attrs, DEFAULT_TEXT_SIZE keeps the dimension's value.
                DEFAULT_TEXT_SIZE = (int) typedArray.getDimension(
                        R.styleable.HoriProgressView_hori_text_size,
                        DEFAULT_TEXT_SIZE);
                dynamticBgEnable = typedArray.getBoolean(
                        R.styleable.HoriProgressView_dynamtic_background_enable, false);
                typedArray.recycle();
            }

            ROUND_RADIUS = ResUtil.CORNER_RADIUS;

            mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
            mTextPaint.setColor(DEFAULT_TEXT_COLOR);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setAntiAlias(true);
        }

    }

    public void setProgress(final int progress, final int duration) {
        logd("setProgress mProgress = "+mProgress+" , progress = "+progress);
        final int now = mProgress;
        final int dest = progress;
        
        // A positive target clears the view's own background; the bitmap and mProgressBgDrawable
        // are drawn in onDraw instead.
        if (dest > 0) {
            this.setBackgroundDrawable(null);
        }
        
        // Only x is animated and read back as progress; it is not clamped, so callers pass 0 to
        // 100 for computeProgressRect to keep the bar inside the view.
        mScroller.startScroll(now, 0, dest - now, 0, // 滚动从now到dest
                duration); // 花费duration毫秒
        // Applies the scroller's first step at once instead of waiting for the next draw.
        updateProgress();
    }

    public void setText(final String text) {
        mText = text;
        invalidate();
    }

    public String getText() {
        return mText;
    }
    
    public int getProgress() {
        return mProgress;
    }
    
    /**
     * 强制裁剪透明的上圆角部分,进度非常短时,不会显示成带上圆角的。
     */
    public void enableClipTopCorner() {
        clipTopCorner = true;
    }
    
    /**
     * 关闭强制裁剪透明的上圆角部分功能。
     */
    public void disableClipTopCorner() {
        clipTopCorner = false;
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        if (this.getVisibility() == View.VISIBLE && !isInEditMode()) {
            // save and restoreToCount keep the top clip confined to drawFrame.
            final int count = canvas.save();
            if (clipTopCorner) {
                canvas.clipRect(realRect);
            }
            drawFrame(canvas);
            canvas.restoreToCount(count);
            // Drives the animation: each frame computes the next value and invalidates, which
            // brings another onDraw until the scroller is done.
            if (!mScroller.isFinished()) {
                updateProgress();
            }
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Percent of width past which the rounded right end fully fits. With width 200 and radius
        // 10, the result is 100 - 1000/200 = 95. A zero width counts as 1, as nothing is drawn.
        boundProgress = 100 - (ROUND_RADIUS * 100) / Math.max(1, getWidth());

        // 裁剪上部的圆角
        rect.set(0, 0, getWidth(), getHeight());
        rectF.set(rect);
        realRect.set(0, mPaddingTop, getWidth(), getHeight());
        logd("onLayout "+getId()+" , rect:"+rect+" , realRect:"+realRect);
    }

    private void drawFrame(final Canvas canvas) {

        drawProgress(canvas);

        drawText(canvas);
    }

    /**
     * Draws the background drawable first, then the bitmap slice for the current progress clipped
     * to progressRect, so the bar lies on top of the background.
     */
    private void drawProgress(final Canvas canvas) {
        computeProgressRect();
        
        if (null != mProgressBgDrawable) {
            final int boffset = getResources()
                    .getDimensionPixelOffset(R.dimen.app_ranking_item_progress_margin_bootom);
            dynamticBgRect.set(rect);
            if (dynamticBgEnable) {
                // At 0 and 100 the background keeps its full height.
                if (mProgress != 0 && mProgress != 100) {
                    dynamticBgRect.bottom = dynamticBgRect.bottom - boffset;
                }
            }
            
            mProgressBgDrawable.setBounds(dynamticBgRect);
            mProgressBgDrawable.draw(canvas);
        }
        
        // At or below boundProgress the rounded rectangle reaches ROUND_RADIUS past the progress
        // edge, and the clip to progressRect cuts off its right corners, giving a square end.
        // Beyond it the full-view rectangle is used, so the bar's own rounded right end comes into
        // view as progress nears 100.
        if (mProgress <= boundProgress) {
            roundRect.right = Math.max(0, roundRect.right + ROUND_RADIUS);
        } else {
            roundRect.set(rectF);
        }

        final int progressWidth = progressRect.right - progressRect.left;
        if (mProgress > boundProgress) {
            rectSrc.set(0, 0, processBitmap.getWidth(), processBitmap.getHeight());
        } else {
            // Example: rect.right 200, bitmap 200 wide, progressWidth 100 and radius 10 give a
            // source from x 90 to 190, mapped onto a roundRect 110 wide. A zero progress width
            // counts as 1.
            rectSrc.set(
                    Math.max(0, rect.right - Math.min(processBitmap.getWidth(),
                            Math.max(1, progressWidth)) - ROUND_RADIUS), 0,
                    processBitmap.getWidth()-ROUND_RADIUS, processBitmap.getHeight());
        }
        mBitmapRect.set(rectSrc);

        mShaderMatrix.set(null);
        // FILL stretches the chosen bitmap slice to cover roundRect exactly, scaling each axis
        // independently.
        mShaderMatrix.setRectToRect(mBitmapRect, roundRect, Matrix.ScaleToFit.FILL);
        // The shader is rebuilt on every draw, so a bitmap set through setProcessBitmap takes
        // effect at the next frame; CLAMP repeats edge pixels outside the slice.
        mBitmapShader = new BitmapShader(processBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mBitmapShader.setLocalMatrix(mShaderMatrix);

        mBitmapPaint.setShader(mBitmapShader);
        final int count = canvas.save();
        // Limits drawing to the progress width and, with dynamticBgEnable, above the shortened
        // bottom.
        canvas.clipRect(progressRect);
        canvas.drawRoundRect(roundRect, ROUND_RADIUS, ROUND_RADIUS, mBitmapPaint);
        canvas.restoreToCount(count);
    }

    private void computeProgressRect() {
        progressRect.set(rect);
        // Example: width 200 and progress 30 give right = 0 + 0.3 * 200 = 60.
        progressRect.right = (int) (progressRect.left + (mProgress / 100.0f * progressRect.width()));
        if (dynamticBgEnable && mProgress != 0 && mProgress != 100) {
            final int boffset = getResources()
                    .getDimensionPixelOffset(R.dimen.app_ranking_item_progress_margin_bootom);
            // With dynamticBgEnable, the bar is shortened by boffset for partial progress only,
            // like the background.
            progressRect.bottom = rect.bottom - boffset;
        }
        roundRect.set(progressRect);
    }

    protected void drawText(final Canvas canvas) {
        if (!TextUtils.isEmpty(mText)) {
            mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
            int left = 0;
            left += mTextBounds.width();
            // lo plus half the text width is the horizontal centre of rect, matching the paint's
            // CENTER alignment; with width 200 and text 50 wide, lo is 75 and x is 100.
            final int lo = rect.left + (rect.width() - left) / 2;
            final int x = lo
                    + mTextBounds.width() / 2;

            int y;
            // With the top clip, the baseline centres the text vertically in realRect, raised by a
            // dimension offset; otherwise it sits one text height plus another offset below the
            // top.
            if (clipTopCorner) {
                y = realRect.top + (realRect.height() + mTextBounds.height()) / 2
                        - getContext().getResources().getDimensionPixelOffset(R.dimen.hori_text_topoffset1);
            } else {
                y = mTextBounds.height()
                        + getContext().getResources().getDimensionPixelOffset(R.dimen.hori_text_topoffset);
            }
            canvas.drawText(mText, x, y, mTextPaint);
        }
    }

    private void updateProgress() {
        // computeScrollOffset returns false once the scroll has ended, so no further invalidate is
        // issued and the redraw loop stops.
        if (mScroller.computeScrollOffset()) {
            mProgress = mScroller.getCurrX();
            invalidate();

        }
    }

    static void logd(final String msg){
        ALog.d(TAG, msg);
    }
}
