/*
 * Picks disk cache directories, preferring a configured folder on external storage and falling
 * back to the app's internal cache, and maps file extensions to MIME types.
 */
package com.aliyun.imageload.utils;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.aliyun.imageload.ImageLoadConfig;

import java.io.File;
import java.util.Locale;

/**
 * 缓存目录和文件类型
 */
public class ImageFileUtils {

	/**
	 * 磁盘缓存目录：设置了自定义SD卡路径且SD卡可写时为 &lt;SD卡&gt;/&lt;CUSTOM_SDCARD_DIR&gt;/name，否则为应用的cache目录下的name
	 */
	public static File getDiskCacheDir(Context context, String name) {
		if (ImageLoadConfig.IS_CUSTOM_SDCARD_PATH && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = new File(new File(Environment.getExternalStorageDirectory(), ImageLoadConfig.CUSTOM_SDCARD_DIR), name);
			// mkdirs also creates missing parents; a folder that cannot be created or written
			// makes the code fall through to the internal cache.
			if ((dir.exists() || dir.mkdirs()) && dir.canWrite()) {
				return dir;
			}
		}
		File dir = new File(context.getCacheDir(), name);
		if (!dir.exists()) {
			// The internal fallback is returned even if mkdirs fails.
			dir.mkdirs();
		}
		return dir;
	}

	public static long getUsableSpace(File path) {
		return path.getUsableSpace();
	}

	/**
	 * 按扩展名取MIME类型，未知时为 "*&#47;*"，不返回null
	 */
	public static String getMIMEType(String fileName) {
		String type = null;
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			// Lower-casing with Locale.US makes "PHOTO.JPG" map the same as "photo.jpg" whatever
			// the device language.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
		}
		return type != null ? type : "*/*";
	}
}
