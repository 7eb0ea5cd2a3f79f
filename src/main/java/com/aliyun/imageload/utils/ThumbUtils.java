/*
 * Builds thumbnails for video and audio files and crops them to a requested size.
 */
package com.aliyun.imageload.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * 视频和音频文件的缩略图
 */
public class ThumbUtils {

	public static Bitmap createVideoThumbnail(String path, int width, int height) {
		// Takes a mini-kind frame from the video, which can be null, and null passes through fit
		// unchanged.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		return fit(bitmap, width, height);
	}

	/**
	 * 音频文件内嵌的封面图
	 */
	public static Bitmap createAudioThumbnail(String path, int width, int height) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			byte[] art = retriever.getEmbeddedPicture();
			// A file without embedded cover art gives null.
			return art == null ? null : fit(BitmapFactory.decodeByteArray(art, 0, art.length), width, height);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// Errors from release are swallowed so they do not replace the result being
				// returned.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	private static Bitmap fit(Bitmap bitmap, int width, int height) {
		// A null bitmap or a non-positive size returns the input uncropped.
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		// extractThumbnail scales and center-crops to exactly width by height, and
		// OPTIONS_RECYCLE_INPUT recycles the source bitmap.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
