/*
 * Lends out and takes back reusable bitmaps, and reports the thumbnail size.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.graphics.Bitmap;

public interface BitmapRecyclar {
    int getThumbnailSize();

    Bitmap getRecycledBitmap();

    void returnToPool(Bitmap bitmap);
}
