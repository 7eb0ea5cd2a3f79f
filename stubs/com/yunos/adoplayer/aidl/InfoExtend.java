package com.yunos.adoplayer.aidl;

/**
 * Stand-in for the vendor player's extended info record (no registry serves it), as named by
 * com.yunos.tv.media.view.IVideo.
 */
public class InfoExtend {
}
