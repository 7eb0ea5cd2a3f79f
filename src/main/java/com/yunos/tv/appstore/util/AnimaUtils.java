/*
 * Fades a view in or out with an alpha animation, doing nothing for a null view or one already in
 * the target state. Both methods set the final visibility before starting the animation, so the
 * view is left in that state when the animation ends.
 */
package com.yunos.tv.appstore.util;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * @description 动画工具类
 */
public final class AnimaUtils {

    /**
     * 图片渐显动画效果
     * 
     * @param view
     *            　需要动画的View
     * @param duration
     *            　动画执行的时间
     */
    public static void viewFadeIn(View view, int duration) {
        if (view == null) {
            return;
        }
        // Only a view that is invisible or gone is faded in, so a second call while it is visible
        // does nothing.
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        AlphaAnimation ani = new AlphaAnimation(0.0f, 1.0f);
        ani.setDuration(duration);
        ani.setInterpolator(new AccelerateDecelerateInterpolator());
        ani.setRepeatMode(Animation.RESTART);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(ani);
    }

    /**
     * 图片渐隐动画效果
     * 
     * @param view
     *            　需要动画的View
     * @param duration
     *            　动画执行的时间
     */
    public static void viewFadeOut(View view, int duration) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation ani = new AlphaAnimation(1.0f, 0.0f);
        ani.setDuration(duration);
        ani.setInterpolator(new AccelerateDecelerateInterpolator());
        ani.setRepeatMode(Animation.RESTART);
        // Visibility becomes INVISIBLE before the animation starts, so the view keeps its layout
        // space and stays hidden once the fade from full to zero alpha has run.
        view.setVisibility(View.INVISIBLE);
        view.startAnimation(ani);
    }
}
