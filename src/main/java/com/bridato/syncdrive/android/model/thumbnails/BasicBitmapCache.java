package com.bridato.syncdrive.android.model.thumbnails;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-memory cache of {@link RecyclingBitmapDrawable}s keyed by string, backed by a
 * {@link FileBitmapCache}. Also keeps a pool of recycled bitmaps for reuse and a small pool
 * of resource bitmaps.
 */
class BasicBitmapCache implements BitmapCache, BitmapRecyclar
{
    /**
     * Replaced by the device SDK level when the constructor runs. Bitmap reuse is enabled only at
     * level 11 or higher.
     */
    private static int sdkVersion = 8;
    /**
     * Static, so the recycled bitmap pool is shared by every instance. Soft references let the
     * garbage collector reclaim parked bitmaps.
     */
    private static Queue<SoftReference<Bitmap>> recycledBitmaps = new ConcurrentLinkedQueue<SoftReference<Bitmap>>();
    /**
     * Most recycled bitmaps kept. When a new one arrives and the pool is full, the oldest is
     * recycled and dropped.
     */
    private static int poolSize = 16;
    
    // used by cache entries to create RecyclingBitmapDrawables
    static Resources resources;
    // This is to access this object from RecyclingBitmapDrawable for return to pool
    static BasicBitmapCache instance;

    /**
     * evictionHead and evictionNext remember the second and third oldest keys from the last scan,
     * so later evictions can skip a full scan.
     */
    private BasicBitmapCache$AccessParams evictionHead = new BasicBitmapCache$AccessParams(this);
    private BasicBitmapCache$AccessParams evictionNext = new BasicBitmapCache$AccessParams(this);

    private int thumbnailSize = 0;
    private AtomicInteger reuseCount = new AtomicInteger(0);
    private AtomicInteger acquireCount = new AtomicInteger(0);
    private AtomicInteger nullCount = new AtomicInteger(0);
    private AtomicInteger droppedCount = new AtomicInteger(0);
    private AtomicInteger recycleCount = new AtomicInteger(0);

    private volatile boolean clearPending = false;

    /**
     * Main cache structure, mapping keys to their cache entries
     */
    private Hashtable<String, BasicBitmapCache$CacheEntry> entries = new Hashtable<String, BasicBitmapCache$CacheEntry>();

    private Hashtable<Integer, Bitmap> pooledBitmaps = new Hashtable<Integer, Bitmap>();

    private List<Integer> resKeyOrder = new ArrayList<Integer>();

    /*
     * number of pooled resource bitmaps; reduces the room left for cache entries
     */
    private int pooledCount = 0;
    /**
     * The capacity for entries is maxCacheSize minus pooledCount.
     */
    private int maxCacheSize;
    private int maxPooledBitmaps = 10;

    private final Log log;
    private FileBitmapCache fileCache;
    private FileIndexerCache fileIndexer;

    /**
     * Constructs the cache and its file backed caches.
     *
     * @param maxCacheSize - the maximum number of the bitmaps kept in memory
     */
    public BasicBitmapCache(Resources resources, DeviceProperties deviceProperties, int maxCacheSize, Log log, File directory,
            File fileDirs, DataStorage dataStorage)
    {
    	super();
    	
    	BasicBitmapCache.resources = resources;
    	this.maxCacheSize = maxCacheSize;
        this.log = log;
        BasicBitmapCache$CacheEntry.pool.setLog(this.log);
        this.thumbnailSize = deviceProperties.getThumbnailSize();
        fileCache = new FileBitmapCache(resources, deviceProperties, log, directory, fileDirs, this);
        fileIndexer = new FileIndexerCache(deviceProperties, log, dataStorage);
        
        sdkVersion = Build.VERSION.SDK_INT;
        instance = this;
        
        // up to 20% of cache can be reserved for pooled bitmaps
        maxPooledBitmaps = (int)Math.min(maxPooledBitmaps, this.maxCacheSize * 0.2f);
    }
    
    /**
     * The pooled resource bitmap limit is not recalculated for the new size.
     */
    public final void setCacheSize(int newCacheSize, int poolSize)
    {
    	maxCacheSize = newCacheSize;
    	BasicBitmapCache$CacheEntry.pool.setMaxPoolSize(poolSize);
    	BasicBitmapCache.poolSize = poolSize;
    	log.debug("BasicBitmapCache", "RaM cache size: %d, poolSize: %d, mMaxCachedResBitmapSize: %d ", maxCacheSize, poolSize, maxPooledBitmaps);
    }

    /**
     * Checks if the given key is in cache.
     */
    @Override
    public final boolean containsKey(String key)
    {
        return entries.get(key) != null;
    }

    /**
     * Removes an entry keyed to the provided key.
     *
     * @param key
     */
    private synchronized void removeEntry(String key)
    {
        // A recycled entry goes back to the entry pool only if its pooled flag is set.
        BasicBitmapCache$CacheEntry e = entries.remove(key);
        if (e != null)
        {
            e.drawable.setHeld(false);
            e.recycle();
        }
        // A pending clear is carried out here, so the resource pool empties on the next removal,
        // not when it is requested.
        if (clearPending)
        {
            synchronized (pooledBitmaps)
            {
                resKeyOrder.clear();
                pooledBitmaps.clear();
                pooledCount = 0;
            }
        }
    }
    
    /**
     * Clears the in-memory entries and, if requested, the pooled resource bitmaps and the
     * file backed caches.
     */
    @Override
    public final void clear(boolean ram, boolean pooled)
    {
        synchronized (this)
        {
            // Entries are dropped without recycling. The pooled bitmaps and the file caches are
            // cleared only when requested.
            entries.clear();
        }
        if (pooled)
        {
            synchronized (pooledBitmaps)
            {
                pooledBitmaps.clear();
                resKeyOrder.clear();
                pooledCount = 0;
            }
        }
        if (ram && fileCache != null)
        {
            fileCache.clear(true, true);
            fileCache.closeCache();
        }
        if (ram && fileIndexer != null)
        {
            fileIndexer.clear();
        }
    }

    /**
     * Picks the least recently accessed key for eviction. The previous minima found during the
     * scan are remembered as candidates for the following calls.
     *
     * @return the key to evict
     */
    private synchronized String evictKey()
    {
        // a remembered candidate is used as long as it has not been accessed since
        if ((evictionHead.key != null))
        {
            BasicBitmapCache$CacheEntry e = entries.get(evictionHead.key);
            if ((e != null) && (e.lastAccessTime == evictionHead.time))
            {
                String key = evictionHead.key;
                evictionHead.key = evictionNext.key;
                evictionHead.time = evictionNext.time;
                return key;
            }
        }
        Map.Entry<String, BasicBitmapCache$CacheEntry> third = null;
        Map.Entry<String, BasicBitmapCache$CacheEntry> second = null;
        Map.Entry<String, BasicBitmapCache$CacheEntry> oldest = null;
        // Only a new minimum shifts the candidates, so second and third are earlier minima in
        // iteration order, not truly the second and third oldest. With one entry, all three refer
        // to it.
        for (Map.Entry<String, BasicBitmapCache$CacheEntry> current : entries.entrySet())
        {
            if (oldest == null)
            {
                third = current;
                second = current;
                oldest = current;
                continue;
            }
            if (current.getValue().lastAccessTime < oldest.getValue().lastAccessTime)
            {
                third = second;
                second = oldest;
                oldest = current;
            }
        }
        // An empty map would leave these null and throw, so callers must only evict while entries
        // exist.
        evictionNext.key = third.getKey();
        evictionNext.time = third.getValue().lastAccessTime;
        evictionHead.key = second.getKey();
        evictionHead.time = second.getValue().lastAccessTime;
        return oldest.getKey();
    }

    /**
     * Attempts to immediately retrieve a BitmapDrawable from the cache.
     */
    private synchronized BitmapDrawable getEntryDrawable(String key)
    {
        BasicBitmapCache$CacheEntry e = entries.get(key);
        if (e == null)
        {
            return null;
        }
        // retrieve the drawables and update access time.
        e.lastAccessTime = System.currentTimeMillis();
        if (e.drawable instanceof RecyclingBitmapDrawable)
        {
            // A drawable already recycled into the pool can no longer be shown, so its entry is
            // removed and the call reports a miss.
            if (e.drawable.isRecycled())
            {
                log.debug("BasicBitmapCache", "already parked in pool.");
                removeEntry(key);
                return null;
            }
            // Marks the drawable as retained by the caller before it is handed out.
            e.drawable.setRetained(true);
        }
        return e.drawable;
    }

    /**
     * Retrieves a bitmap drawable from the memory cache without any loading from other sources.
     *
     * @see #loadDrawable(String, boolean, float) for a method that also loads from the file cache.
     */
    @Override
    public final BitmapDrawable getDrawable(String key)
    {
        return getEntryDrawable(key);
    }

    /**
     * Gets a BitmapDrawable from the memory cache, or loads it from the file cache and stores it.
     * Returns null if nothing could be loaded.
     *
     * @see #getDrawable(String) for a method that only retrieves objects already in cache.
     */
    @Override
    public final synchronized BitmapDrawable loadDrawable(String key, boolean requiresProfile, float size)
    {
        // if there is an entry so far, return it
        BitmapDrawable drawable = getEntryDrawable(key);
        if (drawable == null)
        {
            BasicBitmapCache$CacheEntry e = null;
            // only honeycomb and higher can reuse a bitmap
            if (sdkVersion >= 11)
            {
                // At 12000 or more, a bitmap is loaded only into a recycled one. With none
                // available, e stays null, nothing is cached, and null is returned.
                if (size >= 12000)
                {
                    // large images are only loaded into a recycled bitmap
                    if (recycledBitmaps.size() > 0)
                    {
                        // there is a free one - get a drawable using it
                        e = BasicBitmapCache$CacheEntry.obtain(log, true);
                        e.pooled = requiresProfile;
                        if ((e.drawable != null) && (e.drawable.getBitmap() != null))
                        {
                            drawable = fileCache.decodeBitmapDrawable(key, e.drawable.getBitmap());
                        }
                    }
                }
                else
                {
                    e = BasicBitmapCache$CacheEntry.obtain(log, true);
                    e.pooled = requiresProfile;
                    if ((e.drawable != null) && (e.drawable.getBitmap() != null))
                    {
                        drawable = fileCache.decodeBitmapDrawable(key, e.drawable.getBitmap());
                    }
                    else
                    {
                        // no recycled bitmap available, load a new one
                        drawable = fileCache.loadDrawable(key, requiresProfile, size);
                    }
                }
            }
            else
            {
                e = BasicBitmapCache$CacheEntry.obtain(log, false);
                e.pooled = requiresProfile;
                drawable = fileCache.loadDrawable(key, requiresProfile, size);
            }
            // The entry is cached only when loading produced a bitmap. Otherwise the obtained
            // entry is not stored.
            if ((e != null) && (drawable != null) && (drawable.getBitmap() != null))
            {
                drawable = storeEntry(key, drawable, e, System.currentTimeMillis());
                if (drawable instanceof RecyclingBitmapDrawable)
                {
                    ((RecyclingBitmapDrawable)drawable).setRetained(true);
                }
            }
            return drawable;
        }
        else
        {
            return drawable;
        }
    }

    /**
     * Puts a drawable into the cache and associates it with a key, evicting old entries
     * while the cache is full.
     *
     * @param key - the associated key
     * @param drawable - the drawable being cached (cannot be null)
     * @param e - the empty entry for putting the drawable in
     * @param time - the creation time of the entry
     */
    private BitmapDrawable storeEntry(String key, BitmapDrawable drawable, BasicBitmapCache$CacheEntry e, long time)
    {
        // make a memory representation of it
        e.lastAccessTime = time;
        e.drawable = (RecyclingBitmapDrawable)drawable;
        // Evicts until there is room for one more entry below maxCacheSize minus pooledCount. If
        // that limit is 0 or less, eviction stops once the map is empty.
        while (!entries.isEmpty() && entries.size() >= maxCacheSize - pooledCount)
        {
            removeEntry(evictKey());
        }
        // place it into the memory cache
        entries.put(key, e);
        // mark it as held only once it is in the cache
        e.drawable.setHeld(true);
        return e.drawable;
    }
    
    /**
     * Wraps an existing bitmap in a {@link RecyclingBitmapDrawable}, stores it in memory and in
     * the file cache. If the key is already cached, the associated drawable is returned instead.
     *
     * @param key - the key
     * @param bitmap - the existing bitmap
     * @param time the time to associate to the entry.
     * @param pooled - whether the entry goes back to the pool when recycled
     *
     * @return a reference to the drawable
     */
    @Override
    public final synchronized BitmapDrawable wrapBitmap(String key, Bitmap bitmap, long time, boolean pooled)
    {
        BitmapDrawable drawable;
        // A bitmap passed for a key that is already cached is ignored, and the existing drawable
        // is returned.
        if (containsKey(key))
        {
            drawable = entries.get(key).drawable;
            if (drawable instanceof RecyclingBitmapDrawable)
            {
                ((RecyclingBitmapDrawable)drawable).setRetained(true);
            }
        }
        else
        {
            // Entries created here are obtained without a recycled bitmap, because the caller
            // supplies the bitmap.
            BasicBitmapCache$CacheEntry e = BasicBitmapCache$CacheEntry.obtain(log, false);
            e.drawable = new RecyclingBitmapDrawable(log, resources, bitmap, instance);
            e.pooled = pooled;

            storeEntry(key, e.drawable, e, time);
            
            // put the same bitmap in the file cache too
            Bitmap b = e.drawable.getBitmap();
            fileCache.wrapBitmap(key, b, time, pooled);

            drawable = e.drawable;
            if (drawable instanceof RecyclingBitmapDrawable)
            {
                ((RecyclingBitmapDrawable)drawable).setRetained(true);
            }
        }
        return drawable;
    }
    
    public final FileIndexer getFileIndexer()
    {
        return fileIndexer;
    }

    /**
     * Opportunistically loads the file for the key into a recycled bitmap, if one is available,
     * and caches it in memory.
     */
    @Override
    public final void cacheRecycledBitmap(String key)
    {
        // Does nothing when no recycled bitmap is parked or the key is already cached.
        if ((!recycledBitmaps.isEmpty()) && (!entries.containsKey(key)))
        {
            BasicBitmapCache$CacheEntry e = BasicBitmapCache$CacheEntry.obtain(log, true);
            e.lastAccessTime = System.currentTimeMillis();
            e.pooled = true;
            if ((e.drawable != null) && (e.drawable.getBitmap() != null))
            {
                // Replaces the pooled drawable with the loaded one. The cast fails if the file
                // cache returns a drawable of another type.
                e.drawable = (RecyclingBitmapDrawable)(fileCache.decodeBitmapDrawable(key, e.drawable.getBitmap()));
            }
            if (e.drawable != null)
            {
                if (e.drawable.getBitmap() != null)
                {
                    while (!entries.isEmpty() && entries.size() >= maxCacheSize - pooledCount)
                    {
                        removeEntry(evictKey());
                    }
                    // place it into the memory cache
                    synchronized (this)
                    {
                        e.drawable.setHeld(true);
                        entries.put(key, e);
                    }
                }
                else 
                {
                    log.warning("BasicBitmapCache", "bitmap is null for: %s", e.drawable);
                }
            }
        }
        
    }
    
    /**
     * Keep a specific bitmap in the pool for later reuse
     */
    @Override
    public final void putPooledBitmap(int resId, Bitmap bitmap)
    {
        // Guarded by the pooledBitmaps lock, which removeEntry and clear also take to clear the
        // same collections.
        synchronized(pooledBitmaps)
        {
            clearPending = false;
            // Eviction starts only after the size exceeds the limit, so the pool can hold one more
            // than maxPooledBitmaps.
            if (pooledBitmaps.size() > maxPooledBitmaps)
            {
                if (resKeyOrder.size() > 0)
                {
                    Integer rKey = resKeyOrder.get(0);
                    // If the least recently used key is the one being put, it moves to the end and
                    // the new bitmap is not stored.
                    if (rKey == resId)
                    {
                        // still being used, make it freshly used and continue
                        resKeyOrder.remove(0);
                        resKeyOrder.add(rKey);
                        return;
                    }
                    Bitmap removeResBitmap = pooledBitmaps.remove(rKey);
                    resKeyOrder.remove(0);
                    if (removeResBitmap == null)
                    {
                        log.warning("BasicBitmapCache", "no match for resKey: %d", rKey);
                    }
                }
                else
                {
                    log.warning("BasicBitmapCache", "data out of sync");
                }
            }
            pooledBitmaps.put(resId, bitmap);
            markRecentlyUsed(resId);
            
            // consistency check
            pooledCount = pooledBitmaps.size();
            if (resKeyOrder.size() != pooledCount)
            {
                log.warning("BasicBitmapCache", "data out of sync, size doens't match");
            }
        }
    }

    /**
     * Moves a resKey to the most recently used end of the order list, so the least recently
     * used bitmaps are removed from the pool first.
     */
    private void markRecentlyUsed(int resId)
    {
        // Skips the list work when the key is already the most recent. Otherwise it removes the
        // key by value, not by index, and appends it.
        if ((resKeyOrder.size() <= 0) || (resKeyOrder.get(resKeyOrder.size() - 1).intValue() != resId))
        {
            resKeyOrder.remove(Integer.valueOf(resId));
            resKeyOrder.add(Integer.valueOf(resId));
        }
    }
    
    /**
     * Retrieve a specific bitmap from the pool
     * 
     * @param resId
     * @return the pooled bitmap or null
     */
    @Override
    public final Bitmap getPooledBitmap(int resId)
    {
        synchronized(pooledBitmaps)
        {
            // A missing resId is still appended to the order list, which can put the list out of
            // step with the map.
            markRecentlyUsed(resId);
            return pooledBitmaps.get(resId);
        }
    }
    
    /**
     * Takes a reusable bitmap from the pool of recycled bitmaps
     * 
     * @return a mutable square bitmap, or null if none is available
     */
    @Override
    public final Bitmap getRecycledBitmap()
    {
    	if (sdkVersion >= 11)
    	{
            synchronized (recycledBitmaps)
            {
                acquireCount.incrementAndGet();
                Bitmap bitmap;
                // Stale references, immutable bitmaps and non-square bitmaps are discarded while
                // searching. Only a mutable, square, unrecycled bitmap is returned.
                while (recycledBitmaps.size() > 0)
                {
                    SoftReference<Bitmap> bitmapRef = recycledBitmaps.poll();
                    if (bitmapRef != null)
                    {
                        bitmap = bitmapRef.get();
                        if ((bitmap != null) && (bitmap.isMutable()) && (bitmap.getWidth() == bitmap.getHeight()))
                        {
                            if (!bitmap.isRecycled())
                            {
                                reuseCount.incrementAndGet();
                                // periodic statistics
                                if ((reuseCount.get() % 500) == 0)
                                {
                                    log.debug("BasicBitmapCache", "acqC: %d, reuseC: %d, recylC: %d, nilC: %d, dC: %d, rate: %s", acquireCount.get(), reuseCount.get(), recycleCount.get(), nullCount.get(),
                                        droppedCount.get(), (double)reuseCount.get() / (double)acquireCount.get());
                                }
                                return bitmap;
                            }
                            else
                            {
                                // a recycled bitmap cannot be reused; skip it
                                log.debug("BasicBitmapCache", "oops, bitmap: %s is recycled!",
                                        bitmap);
                            }
                        }
                        else
                        {
                            nullCount.incrementAndGet();
                        }
                    }
                }
                return null;
            }
    	}
        return null;
    }

    /**
     * Allow recycling of a bitmap for subsequent reuse
     * 
     * @param bitmap
     */
    @Override
    public final void returnToPool(Bitmap bitmap)
    {
    	if (sdkVersion >= 11)
        {
            synchronized (recycledBitmaps)
            {
                if (bitmap.isMutable())
                {
                    recycleCount.incrementAndGet();
                    // Only bitmaps as wide as the thumbnail size are parked. Other mutable bitmaps
                    // are counted as recycled but are not kept.
                    if (bitmap.getWidth() == thumbnailSize)
                    {
                        if (recycledBitmaps.size() >= poolSize)
                        {
                            SoftReference<Bitmap> ref = recycledBitmaps.poll();
                            if (ref != null)
                            {
                                Bitmap b = ref.get();
                                if (b != null)
                                {
                                    b.recycle();
                                }
                                droppedCount.incrementAndGet();
                            }
                            log.debug("BasicBitmapCache", "recycleBitmap, remove");
                        }
                        recycledBitmaps.offer(new SoftReference<Bitmap>(bitmap));
                    }
                }
                else
                {
                    droppedCount.incrementAndGet();
                }
            }
        }
    }
    
    @Override
    public final int getThumbnailSize()
    {
        return thumbnailSize;
    }
    
    /**
     * Indicate that the bitmap pool should be cleared on the next entry removal
     */
    @Override
    public final void markClearPending()
    {
        // Volatile, because the flag is set here and read under a different lock in removeEntry
        // and putPooledBitmap.
        clearPending = true;
    }
}
