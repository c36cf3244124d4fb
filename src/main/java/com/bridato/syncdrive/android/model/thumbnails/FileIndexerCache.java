/*
 * Keeps a persistent string-to-string map in a DiskLruCache under the directory supplied by
 * DataStorage, where each value is read back as a file path. getValue returns a stored path only
 * while the file at that path is missing or is not newer than the entry, so an entry goes stale
 * when its file changes. Every operation holds diskCacheLock. diskCacheInitializing makes getValue
 * wait for the constructor's open attempt. A closed cache is reopened by the next getValue, but
 * addValue and removeValue skip it.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.os.Build;
import android.os.StatFs;

import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.ByteArrayOutputStream;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

/**
 * This class manages thumbnails indexer disk cache.
 *
 */
class FileIndexerCache implements FileIndexer {

    // ***********************************************
    // Fields
    // ***********************************************

    private Log log;

    /**
     * Static, so each constructor overwrites it, and IndexerCacheParams copies it at creation.
     */
    static int diskCacheSize;
    private FileIndexerCache.IndexerCacheParams cacheParams;
    private final Object diskCacheLock = new Object();
    private DiskLruCache diskCache;
    /**
     * Starts true so getValue blocks until the first open attempt finishes.
     */
    private boolean diskCacheInitializing = true;

    // ***********************************************
    // Constructors
    // ***********************************************

    @Inject
    FileIndexerCache(final DeviceProperties deviceProperties,  Log log,
            final DataStorage dataStorage) {
        this.log = log;
        // Must be assigned before the params are built, because their size initializer reads this
        // static.
        diskCacheSize = (int) deviceProperties.getIndexerDiskCacheSize();
        String cacheLocation = dataStorage.getIndexerCachePath();
        final File indexerCacheDir = new File(cacheLocation);
        // Both directories are the same, and only cacheDir is used to open the cache.
        cacheParams = new FileIndexerCache.IndexerCacheParams(indexerCacheDir,
                indexerCacheDir);
        if (cacheParams.initOnStart) {
            initDiskCacheAsync();
        }
    }

    // ***********************************************
    // Initialization logic
    // ***********************************************

    private void initDiskCacheAsync() {
        // Holds diskCacheLock, which the notifyAll in initDiskCache requires.
        synchronized (diskCacheLock) {
            initDiskCache();
        }
    }

    /**
     * The caller must hold diskCacheLock because of notifyAll. Opens the cache when diskCache is
     * null or diskCache.isClosed() is true, and clears diskCacheInitializing on every path.
     */
    private void initDiskCache() {
        // Set up disk cache
        if (diskCache == null || diskCache.isClosed()) {
            File indexerCacheDir = cacheParams.cacheDir;
            File altIndexerCacheDir = cacheParams.altCacheDir;
            // After a failed open cacheDir is null, so later calls skip opening and every
            // operation finds diskCache null.
            if (cacheParams.diskCacheEnabled && indexerCacheDir != null) {
                if (!indexerCacheDir.exists()) {
                    indexerCacheDir.mkdirs();
                }

                // Check that space on disk is okay
                long freeSize;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    freeSize = indexerCacheDir.getUsableSpace();
                } else {
                    final StatFs statFs = new StatFs(indexerCacheDir.getPath());

                    final long availableBlocks;
                    final long blockSize;
                    blockSize = statFs.getBlockSize();
                    availableBlocks = statFs.getAvailableBlocks();
                    freeSize = blockSize * availableBlocks;
                }
                // Opens only when free space exceeds the configured size.
                if (freeSize > cacheParams.diskCacheSize) {
                    try {
                        long start = System.currentTimeMillis();
                        // Version 1 with one value per entry, read and written at index 0.
                        diskCache = DiskLruCache.open(indexerCacheDir, 1, 1,
                                cacheParams.diskCacheSize);
                        log.debug("FileIndexerCache", "Disk cache initialized, took: %dms, size: %dbytes",
                                (System.currentTimeMillis() - start), cacheParams.diskCacheSize);

                    } catch (final IOException e) {
                        cacheParams.cacheDir = null;
                        log.debug("FileIndexerCache", "initDiskCache - %s", e);
                    }
                }
            }
        }
        diskCacheInitializing = false;
        diskCacheLock.notifyAll();
    }

    // ****************************************
    // Private (internal) logic
    // ****************************************

    private void writeValueToDisk(final String key, final String data) throws IOException {

        final DiskLruCache.Snapshot snapshot = diskCache.get(key);
        // Unlike a cache that keeps the first value, an existing entry is overwritten, so the
        // newest value wins.
        if (snapshot != null) {
            snapshot.getInputStream(0).close();
        }
        // Add to disk cache
        final DiskLruCache.Editor editor = diskCache.edit(key);
        // edit returns null while the key is being edited elsewhere, and this write is then
        // dropped.
        if (editor != null) {
            final OutputStream out = editor.newOutputStream(0);
            // getBytes here and new String on the read side both use the platform default charset,
            // so they agree on one device.
            out.write(data.getBytes());
            editor.commit();
            out.close();
            diskCache.flush();
        }
    }

    private String getValueFromDiskCache(final String key) {
        String fileOfThumbnail = null;
        InputStream in = null;
        // Interrupts are ignored while waiting. The read then runs with the lock still held, after
        // initDiskCache has reopened a cache closed by closeCache.
        synchronized (diskCacheLock) {
            // Wait for disk cache to initialize
            while (diskCacheInitializing) {
                try {
                    diskCacheLock.wait();
                } catch (final InterruptedException e) {
                }
            }
            initDiskCache();
            if (diskCache != null) {

                try {
                    final DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot == null) {
                        return null;
                    }
                    log.debug("FileIndexerCache", "Disk cache hit");

                    in = snapshot.getInputStream(0);
                    // Modification time of the entry's value file, which DiskLruCache names key
                    // plus ".0" for index 0. File.lastModified gives 0 when that file is missing.
                    final long time = new File(diskCache.getDirectory(), key + ".0").lastModified();
                    if (in != null) {
                        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        IOUtils.copy(in, buffer);
                        final String thumbnailId = new String(buffer.toByteArray());

                        buffer.close();

                        File fileToCheck = new File(thumbnailId);
                        // For example, with an entry written at time 100, a file last changed at
                        // 90 or 100 returns the path, while one changed at 150 returns null. A
                        // path whose file no longer exists is still returned.
                        if (!fileToCheck.exists() || (fileToCheck.lastModified() <= time)) {
                            fileOfThumbnail = thumbnailId;
                        }

                    }
                } catch (final IOException e) {
                    log.debug("FileIndexerCache", "getValueFromDiskCache - %s", e);
                } finally {

                    IOUtils.closeQuietly(in);
                }
                return fileOfThumbnail;
            } else {
                return fileOfThumbnail;
            }
        }
    }

    // ****************************************
    // Public logic
    // ****************************************

    public final void closeCache() {
        // Close disk cache
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    // Closes only when diskCache.isClosed() is false. A later getValue reopens the cache,
                    // while addValue skips writes until then.
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        diskCache = null;
                        log.debug("FileIndexerCache", "Disk cache closed");
                    }
                } catch (IOException e) {
                    log.debug("FileIndexerCache", "close - %s", e);
                }
            }
        }
    }

    /**
     * Deletes every entry and opens an empty cache in its place.
     */
    public final void clear() {
        synchronized (diskCacheLock) {
            // Set before deleting, and reset by initDiskCache below after it opens an empty cache.
            // Holding the lock keeps readers out in between. The open attempt runs even when no
            // cache was open.
            diskCacheInitializing = true;
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    diskCache.delete();
                    log.debug("FileIndexerCache", "Disk cache cleared");
                } catch (final IOException e) {
                    log.debug("FileIndexerCache", "clearCache - %s", e);
                }
                diskCache = null;
            }
            initDiskCache();
        }
    }

    @Override
    public final void addValue(String key, String value) {
        // Null keys or values are ignored.
        if (key == null || value == null) {
            return;
        }
        synchronized (diskCacheLock) {
            // Add value to cache
            if (diskCache != null) {
                // Runs only while the cache is open. After closeCache or a failed open, values are
                // dropped until a getValue reopens the cache.
                try {
                    writeValueToDisk(key, value);
                } catch (final IOException e) {
                    log.debug("FileIndexerCache", "try to recreate dir of cache");
                    // Retried once when diskCache.getDirectory().mkdirs() returns true. A second failure is only
                    // logged.
                    if (diskCache.getDirectory().mkdirs()) {
                        try {
                            writeValueToDisk(key, value);
                        } catch (IOException e1) {
                            log.debug("FileIndexerCache", "addValueToCache after IO - %s", e);
                        }
                    }
                    log.debug("FileIndexerCache", "addValueToCache - %s", e);
                    e.printStackTrace();
                } catch (final Exception e) {
                    log.debug("FileIndexerCache", "addValueToCache - %s", e);
                }
            }
        }
    }

    @Override
    public final String getValue(final String key) {
        // Waits for the first open attempt and may reopen a closed cache before reading.
        return getValueFromDiskCache(key);
    }

    @Override
    public final void removeValue(final String key) {
        synchronized (diskCacheLock) {
            try {
                // Runs under diskCacheLock and does nothing while diskCache is null, which it is
                // until opened and after closeCache.
                if (diskCache != null) {
                    diskCache.remove(key);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static class IndexerCacheParams {
        public File cacheDir;
        public File altCacheDir;
        public boolean diskCacheEnabled = true;
        public boolean initOnStart = true;
        /**
         * Copies the static size at creation, so later constructor calls do not change it.
         */
        public int diskCacheSize = FileIndexerCache.diskCacheSize;

        public IndexerCacheParams(final File cacheDir, final File altCacheDir) {
            this.cacheDir = cacheDir;
            this.altCacheDir = altCacheDir;
            this.cacheDir = cacheDir;
        }
    }
}
