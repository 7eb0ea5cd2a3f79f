package com.yunos.tv.media;

/**
 * Stand-in for the vendor media player interface (no registry serves it): only the listener
 * types that com.yunos.tv.media.view.IVideo names.
 */
public interface IMediaPlayer {
    interface OnInfoExtendListener {
    }

    interface OnVideoSizeChangedListener {
    }

    interface OnBufferingUpdateListener {
    }
}
