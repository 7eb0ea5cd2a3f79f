package com.yunos.tv.media;

import com.yunos.adoplayer.aidl.InfoExtend;

/**
 * Stand-in for the vendor media player interface (no registry serves it): only the listener
 * types that com.yunos.tv.media.view.IVideo names.
 */
public interface IMediaPlayer {
    interface OnInfoExtendListener {
        boolean onInfo(IMediaPlayer mp, int what, InfoExtend extra);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }
}
