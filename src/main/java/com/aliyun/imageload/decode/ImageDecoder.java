/*
 * Decodes one image in two passes, each over a freshly opened stream: a bounds-only pass reads
 * width, height and MIME type, and a full decode then uses an integer inSampleSize taken from the
 * param or computed from the target size. For local JPEG files the EXIF orientation can add a
 * rotation, and with EXACTLY scaling a matrix shrinks the result to the target; rotation and
 * scaling are applied in one createBitmap. For HTTP addresses each pass makes its own request,
 * because every getStream call opens a new connection.
 */
package com.aliyun.imageload.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.aliyun.imageload.ImageLoadConfig;
import com.aliyun.imageload.ImageLoadParam;
import com.aliyun.imageload.entity.ImageScaleType;
import com.aliyun.imageload.entity.ImageScheme;
import com.aliyun.imageload.entity.ImageSize;
import com.aliyun.imageload.entity.ViewScaleType;
import com.aliyun.imageload.utils.ImageSizeUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * 把图片流解码为Bitmap：先读尺寸算出inSampleSize，再解码；EXACTLY时再精确缩小到目标大小
 */
public class ImageDecoder {

	/**
	 * @return 解码失败时为null
	 */
	public Bitmap decode(ImageDecodingInfo info) throws IOException {
		ImageLoadParam param = info.param;

		// 1. 读取图片尺寸
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A null stream, such as a non-2xx HTTP reply, makes the decode fail with null.
		InputStream is = info.downloader.getStream(info.uri, info.scheme);
		if (is == null) {
			return null;
		}
		try {
			// With inJustDecodeBounds set, only the header is read and no pixel memory is
			// allocated.
			BitmapFactory.decodeStream(is, null, options);
		} finally {
			is.close();
		}
		// BitmapFactory reports -1 for width and height when it cannot parse the data, so such
		// input is rejected as not an image.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			Log.w(ImageLoadConfig.LOG_TAG, "ImageDecoder decode(): not an image, key:" + info.memCacheKey);
			return null;
		}

		int rotation = 0;
		// EXIF is read only for FILE addresses, because ExifInterface is opened by path, and only
		// when the param asks for it and the data is JPEG.
		if (param.isConsiderExifParams() && info.scheme == ImageScheme.FILE && "image/jpeg".equals(options.outMimeType)) {
			rotation = getExifRotation(info.uri);
		}
		// For 90 or 270 degrees the sides are swapped so sizes are in display orientation: a
		// 4000x3000 JPEG rotated 90 counts as 3000x4000.
		ImageSize srcSize = rotation % 180 == 0 ? new ImageSize(options.outWidth, options.outHeight) : new ImageSize(options.outHeight, options.outWidth);
		ImageSize targetSize = param.getImageSize();

		// 2. 解码
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		// A positive inSampleSize set on the param overrides the computed one.
		decodeOptions.inSampleSize = param.getInSampleSize() > 0 ? param.getInSampleSize() : computeSampleSize(srcSize, targetSize, info.viewScaleType);
		decodeOptions.inPreferredConfig = param.getInPreferredConfig();
		// The value -1 means unset, which leaves BitmapFactory's own density handling in place.
		if (param.getInDensity() != -1) {
			decodeOptions.inDensity = param.getInDensity();
		}
		if (param.getInTargetDensity() != -1) {
			decodeOptions.inTargetDensity = param.getInTargetDensity();
		}
		is = info.downloader.getStream(info.uri, info.scheme);
		if (is == null) {
			return null;
		}
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
		} finally {
			is.close();
		}
		if (bitmap == null) {
			return null;
		}

		// 3. 旋转，EXACTLY时缩小到目标大小
		Matrix matrix = new Matrix();
		if (param.getImageScaleType() == ImageScaleType.EXACTLY) {
			// Measured after subsampling and in display orientation, so the ratio is chosen
			// against the target as it will be shown.
			ImageSize decodedSize = rotation % 180 == 0 ? new ImageSize(bitmap.getWidth(), bitmap.getHeight()) : new ImageSize(bitmap.getHeight(), bitmap.getWidth());
			// With stretch false the image is never enlarged: a decoded 1000x750 with a 400x400
			// target and FIT_INSIDE gives min(0.4, 0.533) = 0.4, about 400x300.
			float scale = ImageSizeUtils.computeImageScale(decodedSize, targetSize, info.viewScaleType, false);
			if (scale != 1f) {
				matrix.setScale(scale, scale);
			}
		}
		if (rotation != 0) {
			// postRotate runs after the scale, so the scale factor refers to the unrotated pixels,
			// which is the same because the scale is uniform.
			matrix.postRotate(rotation);
		}
		if (!matrix.isIdentity()) {
			// createBitmap can return the source itself, so the source is recycled only when a new
			// bitmap was created.
			Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (transformed != bitmap) {
				bitmap.recycle();
			}
			bitmap = transformed;
		}
		if (ImageLoadConfig.PRINT_LOG) {
			Log.d(ImageLoadConfig.LOG_TAG, String.format("ImageDecoder decode(): src:%s, target:%s, inSampleSize:%d, result:%dx%d, key:%s",
					srcSize, targetSize, decodeOptions.inSampleSize, bitmap.getWidth(), bitmap.getHeight(), info.memCacheKey));
		}
		return bitmap;
	}

	/**
	 * 整数缩小倍数，缩小后仍不小于目标：FIT_INSIDE 按较大的比值，CROP 按较小的比值
	 */
	private static int computeSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType) {
		// Without a usable target size the image is decoded at full size.
		if (targetSize.width <= 0 || targetSize.height <= 0) {
			return 1;
		}
		int widthScale = srcSize.width / targetSize.width;
		int heightScale = srcSize.height / targetSize.height;
		// Example: a 4000x3000 source with a 1000x1000 target gives ratios 4 and 3; FIT_INSIDE
		// takes 4 (about 1000x750) and CROP takes 3 (about 1333x1000), which BitmapFactory may
		// round down to a power of two.
		int scale = viewScaleType == ViewScaleType.FIT_INSIDE ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
		return Math.max(scale, 1);
	}

	private static int getExifRotation(String path) {
		try {
			// Only the three pure rotations map to an angle; mirrored and transposed orientations
			// fall to 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			Log.w(ImageLoadConfig.LOG_TAG, "ImageDecoder can't read EXIF of " + path);
			return 0;
		}
	}
}
