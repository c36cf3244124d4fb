/*
 * In-memory bitmap cache keyed by string, with loading from backing files, wrapping of existing
 * bitmaps, and a separate pool of bitmaps keyed by resource id.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

interface BitmapCache
{
    boolean containsKey(String key);

    void clear(boolean ram, boolean pooled);

    BitmapDrawable getDrawable(String key);

    BitmapDrawable loadDrawable(String key, boolean requiresProfile, float size);

    BitmapDrawable wrapBitmap(String key, Bitmap bitmap, long time, boolean pooled);

    void cacheRecycledBitmap(String key);

    Bitmap getPooledBitmap(int resId);

    void putPooledBitmap(int resId, Bitmap bitmap);

    void markClearPending();
}
