/*
 * Decodes bitmaps from a file path, a content Uri or a bundled drawable, shrunk to fit a target
 * view size. Each decode runs twice: a bounds-only pass fills outWidth and outHeight,
 * calculateSampleSize turns those and the smaller view dimension into inSampleSize, and a second
 * pass decodes the pixels. File and Uri sources go through a new BufferedBitmapDecoder on each
 * call.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import javax.inject.Inject;
import javax.inject.Singleton;
import com.bridato.syncdrive.android.ui.R;

@Singleton
public class PictureHelper {

    private final Log log;

    @Inject
    public PictureHelper(Log log) {
        this.log = log;
    }

    public final Bitmap createPicture(String path, int viewWidth, int viewHeight, boolean isPreviewMode) {
        return createPictureWithOptions(path, viewWidth, viewHeight, true, isPreviewMode);
    }


    public final Bitmap createPictureWithOptions(String path, int viewWidth, int viewHeight, boolean isInScaled, boolean isPreviewMode) {
        Bitmap bitmap = null;
        // A null or empty path returns null without decoding.
        if (TextUtils.isEmpty(path)) {
            log.debug("PictureHelper", "createPicture, path is null");
        } else {
            BufferedBitmapDecoder decoder = new BufferedBitmapDecoder(log);
            bitmap = decodePicture(decoder, path, null, null, viewWidth, viewHeight, isPreviewMode, isInScaled, null);
        }
        return bitmap;
    }

    public final int[] getImageSize(String path, byte[] tmpBuffer) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Bounds-only decode; tmpBuffer, if given, serves as the decoder's scratch storage.
        options.inTempStorage = tmpBuffer;
        options.inJustDecodeBounds = true;

        BufferedBitmapDecoder bitmapDecoder = new BufferedBitmapDecoder(log);
        bitmapDecoder.decodeFromFile(path, options, true);

        return new int[] { options.outWidth, options.outHeight };
    }

    public final Bitmap createPictureFromUri(
            ContentResolver resolver, Uri uri,
            int viewWidth, int viewHeight, byte[] tmpBuffer) {
        BufferedBitmapDecoder decoder = new BufferedBitmapDecoder(log);
        // Uri decodes always use preview mode and inScaled.
        return decodePicture(decoder, null, resolver, uri, viewWidth, viewHeight, true, true, tmpBuffer);
    }

    private Bitmap decodePicture(
            BitmapDecoder decoder,
            String path, ContentResolver resolver, Uri uri,
            int viewWidth, int viewHeight, boolean isPreviewMode, boolean isInScaled, byte[] tmpBuffer) {
        long time = System.currentTimeMillis();
        final Bitmap bitmap;

        // Read the bounds first, then decode with a sample size
        // chosen from the view size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inTempStorage = tmpBuffer;
        // An empty path selects the Uri source, so callers pass either a path or a resolver and a
        // Uri.
        if (TextUtils.isEmpty(path)) {
            decoder.decodeFromUri(resolver, uri, null, options);
        } else {
            decoder.decodeFromFile(path, options, isPreviewMode);
        }
        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;

        log.debug("PictureHelper", "bitmap width: %d, bitmap height: %d", srcWidth, srcHeight);
        log.debug("PictureHelper", "view width: %d, view height: %d", viewWidth, viewHeight);

        // No downsampling happens when the view size is unknown or when the image is smaller than
        // the view in either dimension; this also keeps calculateSampleSize from dividing by zero.
        if (viewWidth <= 0 || viewHeight <= 0 || srcWidth < viewWidth || srcHeight < viewHeight) {
            options.inSampleSize = 1;
        } else {
            // Pick a sample size that still fits the smaller view dimension.
            int viewSize = Math.min(viewWidth, viewHeight);
            options.inSampleSize = calculateSampleSize(options, viewSize);
        }
        log.debug("PictureHelper", "sample size: %s", Integer.toString(options.inSampleSize));

        // Second pass: decode the real pixels at full 32-bit color, with inScaled deciding whether
        // density scaling applies.
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        options.inScaled = isInScaled;

        if (TextUtils.isEmpty(path)) {
            bitmap = decoder.decodeFromUri(resolver, uri, null, options);
        } else {
            bitmap = decoder.decodeFromFile(path, options, isPreviewMode);
        }

        log.debug("PictureHelper", "decode scaled file, took: %dms", (System.currentTimeMillis() - time));

        return bitmap;
    }

    /**
     * Always decodes R.drawable.collage_grid_placeholder, using the same two-pass sampling against
     * the smaller of viewWidth and viewHeight.
     */
    public final Bitmap decodeResourceBitmap(
            Context context, int dummy,
            int viewWidth, int viewHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(),
                R.drawable.collage_grid_placeholder,
                options);
        int viewSize = Math.min(viewWidth, viewHeight);
        options.inSampleSize = calculateSampleSize(options, viewSize);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(),
                R.drawable.collage_grid_placeholder,
                options);
    }

    /**
     * Delegates to the static pool clear of BufferedBitmapDecoder.
     */
    public static void clearCache() {
        BufferedBitmapDecoder.clearPool();
    }

    /**
     * Integer-divides each image dimension by reqWidth and takes the smaller quotient; a zero
     * quotient becomes 1. For example, 4000x3000 with reqWidth 1000 gives quotients 4 and 3, so
     * the candidate is 3; 4000/3 = 1333 and 3000/3 = 1000 are not below 1000, so 3 is returned.
     * For 2500x900 the height quotient is 0, so 1 is returned.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth) {
        log.debug("PictureHelper", "size calculating..target= %d", reqWidth);

        final int bWidth = options.outWidth;
        final int bHeight = options.outHeight;

        int bWidthC = bWidth / reqWidth;
        int bHeightC = bHeight / reqWidth;

        log.debug("PictureHelper", "bitmapWidth/target: %d", bWidthC);
        log.debug("PictureHelper", "bitmapHeight/target: %d", bHeightC);

        int candidate = Math.min(bWidthC, bHeightC);

        if (candidate == 0) {
            return 1;
        }

        if (candidate > 1) {
            int calculatedTargetWidth = bWidth / candidate;
            // Steps the candidate down by one if dividing by it would leave the width below the
            // target.
            if (bWidth > reqWidth && calculatedTargetWidth < reqWidth) {
                candidate--;
            }
        }

        if (candidate > 1) {
            int calculatedTargetHeight = bHeight / candidate;
            if (bHeight > reqWidth && calculatedTargetHeight < reqWidth) {
                candidate--;
            }
        }

        log.debug("PictureHelper", "after calculation...candidate= %d", candidate);

        return candidate;
    }
}
