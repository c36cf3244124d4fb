/*
 * Downloads an image, buffers all of it in a pooled byte buffer, and decodes it into a
 * thumbnail-sized Bitmap turned upright by its EXIF orientation. loadBitmap gets the stream from
 * the Downloader, fills in missing target sizes from ThumbnailCachingConfig and closes the stream
 * on every path. decodeSampledBitmap first decodes only the bounds, then decodes the pixels with a
 * subsampling factor. On API levels from Honeycomb up to but not including KitKat, square
 * thumbnails of the recycler's size are decoded into a recycled Bitmap from BitmapRecyclar. The
 * decoded dimensions are kept per instance, so getDecodedWidth and getDecodedHeight describe the
 * most recent decode.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

class NetworkImageResourceLoader {

	ThumbnailCachingConfig thumbnailConfig;
	ThumbnailCacheManager.Downloader downloader;

	/**
	 * Shared by every instance; they count decodes and recycled-bitmap reuses only to log a hit
	 * rate every 100th decode.
	 */
	private static int mTotalCount = 0;
	private static int mHitCount = 0;

	/**
	 * Full-size image dimensions from the bounds pass, swapped for a 90 or 270 degree orientation;
	 * they are not the size of the sampled bitmap that is returned.
	 */
	private int mDecodedWidth;
	private int mDecodedHeight;

	private final Log log;

	private Exif exif;

	private final BitmapRecyclar bitmapRecycler;

	public NetworkImageResourceLoader(ThumbnailCachingConfig dependency,
			ThumbnailCacheManager.Downloader downloader, Log log, BitmapRecyclar bitmapRecyclar) {
		this.thumbnailConfig = dependency;
		this.downloader = downloader;
		this.log = log;
		exif = new Exif(log);
		bitmapRecycler = bitmapRecyclar;
	}

	/**
	 * Returns null when the download gives no stream or decoding fails; a desiredWidth or
	 * desiredHeight of zero or less is replaced by the configured thumbnail width or height.
	 */
	public final Bitmap loadBitmap(String mUrl, String mAuthorization,
			ThumbnailCacheManager.ShareCollectionItemRequestTag shareRequestTag,
			int urlResourceWidth, int urlResourceHeight, int desiredWidth,
			int desiredHeight) throws ModelException {
		InputStream fileData = downloader.download(mUrl, mAuthorization,
				shareRequestTag);
		Bitmap decodedBitmap = null;
		try {

			if (fileData != null) {
				decodedBitmap = decodeSampledBitmap(fileData,
						urlResourceWidth, urlResourceHeight,
						desiredWidth > 0 ? desiredWidth : thumbnailConfig.getThumbnailWidth(),
						desiredHeight > 0 ? desiredHeight : thumbnailConfig
								.getThumbnailHeight());
				if (null == decodedBitmap) {
					log.warning("NetworkImageResourceLoader",
							"can't decode bitmap!");
				}
			} else
				log.error("NetworkImageResourceLoader",
						"response data is null!");
		} finally {
			// Runs even when decoding throws, so the downloaded stream is always closed.
			IOUtils.closeQuietly(fileData);
		}

		return decodedBitmap;

	}

	public final int getDecodedHeight() {
		return mDecodedHeight;
	}

	public final int getDecodedWidth() {
		return mDecodedWidth;
	}

	/**
	 * 
	 * This decodes the sampled Bitmaps down large full-size images to a smaller
	 * size to provide a memory efficient thumbnail. If reusable bitmap's are
	 * found, we try to re-use them to save on new allocations.
	 * 
	 * @return Bitmap
	 */
	@SuppressLint("NewApi")
	private Bitmap decodeSampledBitmap(InputStream inputStream,
			int urlResourceWidth, int urlResourceHeight, int desiredWidth,
			int desiredHeight) {
		final boolean isKitKatOrGreater = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
		Bitmap bitmap = null;
		int orientation = 0;

		mTotalCount++;

		if ((mTotalCount % 100) == 0)
			log.debug("NetworkImageResourceLoader",
					"mTotalCount: %d, mHitCount: %d, rate: %s", mTotalCount,
					mHitCount, ((double) mHitCount) / mTotalCount);

		// The whole response is held in memory because the bytes are read three times: once for
		// EXIF, once for bounds and once for pixels.
		PoolableOutputStream pos = PoolableOutputStream.obtain();
		ReusableByteArrayOutputStream bos = pos.getBuffer();
		ByteArrayInputStream dataIn;
		try {

			bos.copyFrom(inputStream);
			bos.flush();

			orientation = exif.getOrientation(bos.getBuffer());

			// Limited to size() because the backing array can be longer than the bytes written.
			dataIn = new ByteArrayInputStream(bos.getBuffer(), 0, bos.size());

		} catch (IOException e) {
			log.errorWithThrowable("NetworkImageResourceLoader",
					"dumpData error: %s", e);
			dataIn = null;
		}

		if (dataIn == null) {
			log.debug("NetworkImageResourceLoader",
					"inputStream null, do nothing");
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reuses the pooled 16 KB read buffer as the decoder's scratch space.
		options.inTempStorage = bos.getReadBuffer();

		BitmapFactory.decodeStream(dataIn, null, options);

		// Orientation 90 gives 1 and 270 gives 3, both odd, so width and height swap; 0 and 180
		// give even values and keep them.
		if (((orientation / 90) & 1) == 1) {
			mDecodedWidth = options.outHeight;
			mDecodedHeight = options.outWidth;
		} else {
			mDecodedWidth = options.outWidth;
			mDecodedHeight = options.outHeight;
		}

		log.debug(
				"NetworkImageResourceLoader",
				"contentLen: %d, orientation: %d, orignal {w: %d, h: %d}, expected {w: %d, h: %d}",
				bos.size(), orientation, options.outWidth, options.outHeight,
				desiredWidth, desiredHeight);

		options.inJustDecodeBounds = false;

		// The bounds pass used up the previous stream, so a new one is opened over the same bytes.
		dataIn = new ByteArrayInputStream(bos.getBuffer(), 0, bos.size());

		// Reuse needs source and target to be the same square size, equal to the recycler's
		// thumbnail size, so the recycled bitmap fits without sampling; e.g. source 100x100,
		// desired 100x100, thumbnail size 100.
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
				&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT
				&& urlResourceWidth == urlResourceHeight
				&& desiredWidth == desiredHeight
				&& urlResourceWidth == desiredWidth
				&& desiredWidth == bitmapRecycler.getThumbnailSize()) {

			// Try and find a bitmap to use for inBitmap
			bitmap = bitmapRecycler.getRecycledBitmap();

			if (bitmap != null) {

				mHitCount++;

				options.inBitmap = bitmap;
				options.inMutable = true;
				options.inSampleSize = 1;
				try {
					bitmap = BitmapFactory.decodeStream(dataIn, null, options);
					// EXIF rotation is applied here as well before the early return.
					if (orientation != 0 && bitmap != null) {
						Matrix matrix = new Matrix();
						matrix.postRotate(orientation);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					}
					pos.recycle();
					return bitmap;
				} catch (IllegalArgumentException e) {
					// A recycled bitmap that doesn't fit throws here; the data is then reopened
					// and the code falls through to the normal decode without inBitmap.
					log.debug("NetworkImageResourceLoader", "Exc: %s", e);

					// Re-create Buffer
					dataIn = new ByteArrayInputStream(bos.getBuffer(), 0,
							bos.size());

					// Reset
					options.inBitmap = null;
					options.inMutable = true;

				} catch (OutOfMemoryError e) {

					log.errorWithThrowable("NetworkImageResourceLoader",
							"decodeSampledBitmapFromStream, e: %s", e);
					pos.recycle();
					return null;
				}

			} else {
				// Bitmap is null
				options.inMutable = true;
			}
		}

		if (isKitKatOrGreater) {
			options.inMutable = false;
		}

		int outHeight = options.outHeight;
		int outWidth = options.outWidth;

		// A missing target dimension falls back to the source dimension
		if (desiredHeight == 0) {
			desiredHeight = outHeight;
		}
		if (desiredWidth == 0) {
			desiredWidth = outWidth;
		}

		// Sampling applies only when the image is larger than the target in some dimension, and
		// the ratio comes from the shorter side; e.g. 1600x1200 against 200x200 uses 1200/200,
		// giving inSampleSize 6.
		if (outHeight > desiredHeight
				|| outWidth > desiredWidth) {
			if (outWidth > outHeight) {
				options.inSampleSize = Math.round((float) outHeight
						/ desiredHeight);
			} else {
				options.inSampleSize = Math.round((float) outWidth
						/ desiredWidth);
			}
		} else {
			options.inSampleSize = 1;
		}

		options.inJustDecodeBounds = false;
		bitmap = null;
		try {

			bitmap = BitmapFactory.decodeStream(dataIn, new Rect(),
					options);

			if (orientation != 0 && bitmap != null) {

				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);

				// Rotating creates a new filtered bitmap with the rotated width and height.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
		} catch (OutOfMemoryError e) {
			// The OutOfMemoryError is caught, so a failed decode yields null rather than
			// propagating the error.
			log.errorWithThrowable("NetworkImageResourceLoader",
					"decodeSampledBitmapFromStream()", e);
		}
		// Returns the pooled buffer whether or not this final decode succeeded.
		pos.recycle();
		return bitmap;
	}

}
