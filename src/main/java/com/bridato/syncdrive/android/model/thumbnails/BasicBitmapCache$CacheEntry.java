/*
 * Poolable cache slot that pairs a drawable with its last access time. obtain reuses a pooled slot
 * when one is available and can attach a recycled bitmap to it.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.graphics.Bitmap;

import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectPoolFactory;

class BasicBitmapCache$CacheEntry implements Poolable {
    /**
     * One pool shared by all entries. obtain synchronizes on it while acquiring.
     */
    static ObjectPoolFactory<BasicBitmapCache$CacheEntry> pool = new ObjectPoolFactory<>("CE");
    public RecyclingBitmapDrawable drawable;
    public long lastAccessTime;
    /**
     * recycle only returns the entry to the pool while this is true.
     */
    public boolean pooled = true;

    private BasicBitmapCache$CacheEntry() {
    }

    @Override
    public final void recycle() {
        if (this.pooled) {
            this.drawable = null;
            this.pooled = true;
            this.lastAccessTime = 0L;
            pool.release(this);
        }
    }

    static BasicBitmapCache$CacheEntry obtain(Log log, boolean useBitmapRecycler) {
        Bitmap bitmap;
        BasicBitmapCache$CacheEntry e;
        synchronized (pool) {
            e = pool.acquire();
            if (e == null) {
                e = new BasicBitmapCache$CacheEntry();
            }
            // Requires a constructed BasicBitmapCache, which sets instance and resources. If no
            // recycled bitmap is attached, drawable stays null, because recycle clears it before
            // release.
            if (useBitmapRecycler && (bitmap = BasicBitmapCache.instance.getRecycledBitmap()) != null) {
                e.drawable = new RecyclingBitmapDrawable(log, BasicBitmapCache.resources, bitmap, BasicBitmapCache.instance);
            }
        }
        return e;
    }
}
