package com.yunos.tv.app.widget.focus.params;

/**
 * Stand-in for the vendor TV UI SDK (no registry serves it): 
 * the animation rates of a focus view. There is no animation here, so they are only stored.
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
        private int mFrameRate;

        public void setFocusFrameRate(int frameRate) {
            mFrameRate = frameRate;
        }
    }

    public static class ScaleParams {
        private int mFrameRate;

        public void setScaleFrameRate(int frameRate) {
            mFrameRate = frameRate;
        }
    }
}
