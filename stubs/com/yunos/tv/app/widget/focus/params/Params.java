package com.yunos.tv.app.widget.focus.params;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * the animation rates of a focus view. There is no animation here, so they have no effect.
 */
public class Params {
    private final FocusParams mFocusParams = new FocusParams();
    private final ScaleParams mScaleParams = new ScaleParams();

    public FocusParams getFocusParams() {
        return mFocusParams;
    }

    public ScaleParams getScaleParams() {
        return mScaleParams;
    }

    public static class FocusParams {
        public void setFocusFrameRate(int frameRate) {
        }
    }

    public static class ScaleParams {
        public void setScaleFrameRate(int frameRate) {
        }
    }
}
