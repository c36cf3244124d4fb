/*
 * Stores bitmaps on disk as JPEG entries in a DiskLruCache and decodes them back into
 * RecyclingBitmapDrawable objects. wrapBitmap writes through writeBitmapToDisk, while loadDrawable
 * and decodeBitmapDrawable read through getBitmapFromDiskCache, which can decode into the memory
 * of a bitmap offered for reuse. The memory and pool methods of BitmapCache do nothing or return
 * null. diskCacheLock guards opening, closing, clearing and writing, and diskCacheInitializing
 * makes readers wait for the first open attempt. decodeLock guards the shared stream, scratch
 * buffer and options. closeCache and clear take both locks, so the cache is never closed during a
 * decode.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.StatFs;

import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.util.BufferedBitmapInputStream;
import com.bridato.syncdrive.android.model.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * This class manages bitmap disk cache.
 *
 */
class FileBitmapCache implements BitmapCache {

    // ***********************************************
    // Fields
    // ***********************************************

    private Log log;

    /**
     * Size in bytes of both the buffered stream's buffer and the decode scratch array.
     */
    private static final long BUFFER_SIZE = 16384;
    final static Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * compressQuality and diskCacheSize are static and reassigned by every constructor.
     * ImageCacheParams copies them when it is created, so a later instance does not change an
     * earlier instance's params.
     */
    static int compressQuality;
    static int diskCacheSize;
    private FileBitmapCache.ImageCacheParams cacheParams;
    /**
     * Lock order, where both are held, is diskCacheLock first and then decodeLock.
     */
    private final Object diskCacheLock = new Object();
    private final Object decodeLock = new Object();
    private DiskLruCache diskCache;
    /**
     * Starts true so reads block until the constructor's first open attempt has finished.
     */
    private boolean diskCacheInitializing = true;
    /**
     * The constructor replaces this with the device SDK level, which gates the decode options that
     * are touched.
     */
    private int apiLevel = 8;
    /**
     * The stream, scratch array and options are reused across decodes and are only touched under
     * decodeLock.
     */
    private BufferedBitmapInputStream inputStream;
    private byte[] decodeStorage;
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private Resources resources;
    /**
     * Receives the offered bitmap when a key is missing from the cache.
     */
    private BitmapRecyclar bitmapRecycler;

    // ***********************************************
    // Constructors
    // ***********************************************

    FileBitmapCache(Resources resources, final DeviceProperties deviceProperties, Log log, File cacheDir,
            File altCacheDir, BitmapRecyclar bitmapRecycler) {
        this.log = log;
        this.resources = resources;
        this.bitmapRecycler = bitmapRecycler;
        // Quality is 85 only when the heap size reports 128 and the cache holds at least 20971520
        // bytes (20 MiB). For example, a heap of 128 with a 10 MiB cache gets 70.
        diskCacheSize = (int) deviceProperties.getBitmapDiskCacheSize();
        if (deviceProperties.getHeapSize() == 128
                && diskCacheSize >= 20971520) {
            compressQuality = 85;
        } else {
            compressQuality = 70;
        }
        apiLevel = android.os.Build.VERSION.SDK_INT;
        this.log.debug("FileBitmapCache", "mDiskCacheSize: %d, mCompressQuality: %d ",
                diskCacheSize, compressQuality);
        // The params copy the static size and quality here, so they must be created after both
        // statics are assigned above.
        cacheParams = new FileBitmapCache.ImageCacheParams(cacheDir, altCacheDir);
        if (cacheParams.initOnStart) {
            initDiskCacheAsync();
        }
        // Starts with no input. Each decode attaches a snapshot's stream to it.
        inputStream = new BufferedBitmapInputStream(null, (int) BUFFER_SIZE);
        decodeStorage = new byte[(int) BUFFER_SIZE];
    }

    // ***********************************************
    // Initialization logic
    // ***********************************************

    private void initDiskCacheAsync() {
        // initDiskCache calls notifyAll, which throws IllegalMonitorStateException unless
        // diskCacheLock is held.
        synchronized (diskCacheLock) {
            initDiskCache();
        }
    }

    /**
     * Opens the cache when diskCache is null or diskCache.isClosed() is true. The caller must hold
     * diskCacheLock.
     */
    private void initDiskCache() {
        // Set up disk cache
        if (diskCache == null || diskCache.isClosed()) {
            // Once a failed open has set cacheDir to null, later calls skip opening and diskCache
            // stays null.
            File diskCacheDir = cacheParams.cacheDir;
            File altDiskCacheDir = cacheParams.altCacheDir;
            if (cacheParams.diskCacheEnabled && diskCacheDir != null) {
                if (!diskCacheDir.exists()) {
                    diskCacheDir.mkdirs();
                }

                // Check that space on disk is okay
                long freeSize;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    freeSize = diskCacheDir.getUsableSpace();
                } else {
                    final StatFs statFs = new StatFs(diskCacheDir.getPath());

                    final long availableBlocks;
                    final long blockSize;
                    blockSize = statFs.getBlockSize();
                    availableBlocks = statFs.getAvailableBlocks();
                    freeSize = blockSize * availableBlocks;
                }
                // Opens only when free space exceeds the configured size. Otherwise diskCache
                // stays null, reads return null and writes are skipped.
                if (freeSize > cacheParams.diskCacheSize) {
                    try {
                        long start = System.currentTimeMillis();
                        // Version 18 with one value per entry, and index 0 is the only value read
                        // or written. DiskLruCache discards entries stored under a different
                        // version.
                        diskCache = DiskLruCache.open(diskCacheDir, 18, 1, cacheParams.diskCacheSize);
                        log.debug("FileBitmapCache", "Disk cache initialized, took: %dms, size: %dbytes",
                                (System.currentTimeMillis() - start), cacheParams.diskCacheSize);

                    } catch (final IOException e) {
                        cacheParams.cacheDir = null;
                        log.debug("FileBitmapCache", "initDiskCache - %s", e);
                    }
                }
            }
        }
        // Runs on every path, even when nothing was opened, so waiting readers always wake.
        diskCacheInitializing = false;
        diskCacheLock.notifyAll();
    }

	// ****************************************
    // Private (internal) logic
	// ****************************************

    private void writeBitmapToDisk(final String key, final Bitmap data) throws IOException {
        // Write out bitmap to disk cache
        // Check if key exists in cache already, based on cached Uri
        final DiskLruCache.Snapshot snapshot = diskCache.get(key);
        // An existing entry is kept as it is, and only its snapshot stream is closed.
        if (snapshot == null) {
            // Add to disk cache
            final DiskLruCache.Editor editor = diskCache.edit(key);
            // edit returns null while another edit of the same key is in progress, and this write
            // is then dropped.
            if (editor != null) {
                final OutputStream out = editor.newOutputStream(0);
                data.compress(cacheParams.compressFormat, cacheParams.compressQuality, out);
                editor.commit();
                out.close();
                // flush writes the journal so the new entry is recorded on disk.
                diskCache.flush();
            }
        } else {
            snapshot.getInputStream(0).close();
        }
    }

    @SuppressLint("NewApi")
    private void resetDecodeOptions() {
        // decodeOptions is one shared object, so each field a decode may set is reset first.
        // Without this, an earlier inBitmap or sample size would carry into the next decode.
        // Fields missing on older API levels are set only when apiLevel allows them.
        if (apiLevel >= 11) {
            decodeOptions.inBitmap = null;
            decodeOptions.inMutable = false;
        }

        decodeOptions.inDensity = 0;
        decodeOptions.inDither = false;
        decodeOptions.inScaled = true;
        if (apiLevel >= 19) {
            decodeOptions.inPremultiplied = true;
        }
        decodeOptions.inInputShareable = false;
        decodeOptions.inJustDecodeBounds = false;
        if (apiLevel >= 10) {
            decodeOptions.inPreferQualityOverSpeed = false;
        }
        decodeOptions.inPreferredConfig = null;
        decodeOptions.inPurgeable = false;
        decodeOptions.inSampleSize = 0;
        decodeOptions.inScreenDensity = 0;
        decodeOptions.inTargetDensity = 0;
        decodeOptions.inTempStorage = null;
        decodeOptions.mCancel = false;
        decodeOptions.outHeight = 0;
        decodeOptions.outMimeType = null;
        decodeOptions.outWidth = 0;
    }

    @SuppressLint("NewApi")
    private Bitmap getBitmapFromDiskCache(final String key, Bitmap toRecycle) {
        // Interrupts are swallowed, and the wait ends only once initialization has finished.
        // initDiskCache then reopens the cache if closeCache closed it.
        synchronized (diskCacheLock) {
            // Wait for disk cache to initialize
            while (diskCacheInitializing) {
                try {
                    diskCacheLock.wait();
                } catch (final InterruptedException e) {
                }
            }
            initDiskCache();
        }
        Bitmap bitmap = null;
        InputStream in = null;
        // diskCache is read here under decodeLock alone. closeCache and clear also take
        // decodeLock, so the cache cannot be closed or deleted mid-decode.
        synchronized (decodeLock) { // synchronized for byte[] and BufferedInputStream
            if (diskCache != null) {

                try {
                    final DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot == null) {
                        // On a miss the offered bitmap goes back to the pool, because the caller
                        // gets null instead of a bitmap backed by it.
                        if (toRecycle != null) {
                            bitmapRecycler.returnToPool(toRecycle);
                        }
                        log.debug("FileBitmapCache", "Not in disk cache, key: %s, toRecycle: %b", key, toRecycle != null);
                        return null;
                    }

                    in = snapshot.getInputStream(0);

                    if (in != null) {
                        inputStream.setInput(in);
                        inputStream.resetBuffer();
                        resetDecodeOptions();
                        // Reuse is tried only on API 11 or later and only with a square bitmap,
                        // decoded at sample size 1. The decoder throws IllegalArgumentException
                        // when the stored image cannot be placed in that bitmap.
                        if (apiLevel >= 11 && toRecycle != null && toRecycle.getWidth() == toRecycle.getHeight()) {
                            decodeOptions.inMutable = true;
                            decodeOptions.inBitmap = toRecycle;
                            decodeOptions.outHeight = toRecycle.getHeight();
                            decodeOptions.outWidth = toRecycle.getWidth();
                            decodeOptions.inSampleSize = 1;
                            decodeOptions.inTempStorage = decodeStorage;
                            try {
                                bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
                            } catch (IllegalArgumentException e) { // can't reuse it
                                // The first stream may already be partly read, so it is closed and
                                // a fresh snapshot is decoded without inBitmap into new mutable
                                // memory.
                                bitmap = null;
                                IOUtils.closeQuietly(in);
                                final DiskLruCache.Snapshot retry = diskCache.get(key);
                                if (retry != null) {
                                    resetDecodeOptions();
                                    decodeOptions.inMutable = true;
                                    in = retry.getInputStream(0);
                                    if (in != null) {
                                        inputStream.setInput(in);
                                        inputStream.resetBuffer();
                                        bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
                                    }
                                }
                                if (bitmap != null && toRecycle != null) {
                                    log.debug("FileBitmapCache", "inBitmap can't be reused, decode as normal, bmp {w: %d, h: %d}, inBmp {w: %d, h: %d}",
                                            bitmap.getWidth(), bitmap.getHeight(), toRecycle.getWidth(), toRecycle.getHeight());
                                } else {
                                    log.debug("FileBitmapCache", "inBitmap can't be reused, decode as normal, bmp: %s", bitmap);
                                }
                            }
                        } else {
                            // Without a reuse bitmap, API 11 and later still decode mutably with
                            // the shared scratch buffer, while older levels use default options.
                            if (apiLevel >= 11) {
                                decodeOptions.inMutable = true;
                                decodeOptions.inTempStorage = decodeStorage;
                                bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
                            } else {
                                bitmap = BitmapFactory.decodeStream(inputStream);
                            }
                        }
                    }

                } catch (final IOException e) {
                    log.debug("FileBitmapCache", "getBitmapFromDiskCache - %s", e);
                } finally {
                    // Closes whichever stream was opened last, including the retry's stream.
                    IOUtils.closeQuietly(in);
                }
            }
        }
        return bitmap;
    }

    // ****************************************
    // Public logic
    // ****************************************

    @Override
    public final void markClearPending() {
        // unnecessary
    }

    /**
     * Closes only when diskCache.isClosed() is false. Afterwards the next read reopens the cache through
     * initDiskCache, while wrapBitmap skips writes until then.
     */
    public final void closeCache() {
        // Close disk cache
        synchronized (diskCacheLock) {
          // Waits for any decode in progress before closing, and takes the locks in the same order
          // as clear.
          synchronized (decodeLock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        diskCache = null;
                        log.debug("FileBitmapCache", "Disk cache closed");
                    }
                } catch (IOException e) {
                    log.debug("FileBitmapCache", "close - %s", e);
                }
            }
          }
        }
    }

    @Override
    public final boolean containsKey(String key) {
        // Returns false when diskCache is null, before a successful open and after closeCache.
        final DiskLruCache cache = diskCache;
        // diskCache is copied to a local and read without a lock, so the null check and get use
        // the same object.
        if (cache == null) {
            return false;
        }
        try {
            // The snapshot is closed at once because only its presence matters. An IOException
            // counts as absent.
            final DiskLruCache.Snapshot snapshot = cache.get(key);
            if (snapshot != null) {
                snapshot.close();
            }
            return snapshot != null;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public final BitmapDrawable loadDrawable(final String key, boolean isRetina, float density) {
        // No reuse bitmap is passed, so the result always gets new memory.
        Bitmap bitmap = getBitmapFromDiskCache(key, null);
        return bitmap != null ? new RecyclingBitmapDrawable(log, resources, bitmap, bitmapRecycler) : null;
    }

    @Override
    public final Bitmap getPooledBitmap(int reusableBitmapHeight) {
        // not supported!
        return null;
    }

    @Override
    public final void putPooledBitmap(int reusableBitmapHeight, Bitmap bmp) {
        // do nothing
    }

    @Override
    public final BitmapDrawable getDrawable(final String key) {
        // Memory lookups are not served here; the method logs a warning and returns null.
        log.warning("FileBitmapCache", "unsupported method, loadDataFromRam");
        return null;
    }

    /**
     * Synchronized on this in addition to the internal locks. On a miss the given bitmap is
     * returned to the pool, and on a hit its memory may hold the result.
     */
    public final synchronized BitmapDrawable decodeBitmapDrawable(final String key, final Bitmap bitmap) {
        Bitmap good = getBitmapFromDiskCache(key, bitmap);
        return good != null ? new RecyclingBitmapDrawable(log, resources, good, bitmapRecycler) : null;
    }

    @Override
    public final BitmapDrawable wrapBitmap(String key, Bitmap bitmap, long expirationTime,
            boolean isRetina) {
        // Always returns null, because the bitmap is only written to disk.
        if (key == null || bitmap == null) {
            return null;
        }
        // Holding diskCacheLock keeps closeCache and clear from running during the write. Nothing
        // is written while diskCache is null.
        synchronized (diskCacheLock) {
            // Add final bitmap to cache
            if (diskCache != null) {
                try {
                    writeBitmapToDisk(key, bitmap);
                } catch (final IOException e) {
                    log.debug("FileBitmapCache", "try to recreate dir of cache");
                    // Retried once when diskCache.getDirectory().mkdirs() returns true. A second failure is only
                    // logged.
                    if (diskCache.getDirectory().mkdirs()) {
                        try {
                            writeBitmapToDisk(key, bitmap);
                        } catch (IOException e1) {
                            log.debug("FileBitmapCache", "addBitmapToCache after IO - %s", e);
                        }
                    }
                    log.debug("FileBitmapCache", "addBitmapToCache - %s", e);
                    e.printStackTrace();
                } catch (final Exception e) {
                    log.debug("FileBitmapCache", "addBitmapToCache - %s", e);
                }
            }
        }
        return null;
    }

    @Override
    public final void cacheRecycledBitmap(String key) {
        // not supported
    }

    @Override
    public final void clear(boolean removeMemory, boolean disableCache) {
        synchronized (diskCacheLock) {
          synchronized (decodeLock) {
            // Acts only on an open cache; a null or closed cache is left as it is.
            if (diskCache != null && !diskCache.isClosed()) {
                diskCacheInitializing = true;
                try {
                    // delete removes every entry and closes the cache. A new empty cache is then
                    // opened under the locks already held, which also clears
                    // diskCacheInitializing.
                    diskCache.delete();
                    log.debug("FileBitmapCache", "Disk cache cleared");
                } catch (final IOException e) {
                    log.debug("FileBitmapCache", "clearCache - %s", e);
                }
                diskCache = null;
                initDiskCacheAsync();
            }
          }
        }
    }

    /**
     * The initializers copy the static quality and size when an instance is created. Nothing in
     * this class changes initOnStart or diskCacheEnabled from true.
     */
    public static class ImageCacheParams {
        public File cacheDir;
        public File altCacheDir;
        public Bitmap.CompressFormat compressFormat = FileBitmapCache.compressFormat;
        public boolean diskCacheEnabled = true;
        public boolean initOnStart = true;
        public int compressQuality = FileBitmapCache.compressQuality;
        public int diskCacheSize = FileBitmapCache.diskCacheSize;

        public ImageCacheParams(final File cacheDir, final File altCacheDir) {
            this.altCacheDir = altCacheDir;
            this.cacheDir = cacheDir;
        }
    }
}
