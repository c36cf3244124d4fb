/*
 * Stores lists of description items on disk with DiskLruCache in the model cache path: app version
 * 4, one value per entry, and a byte limit from the device properties. Keys come from keyMapper
 * applied to the parameter's string form. The constructor opens the cache. Reads wait while
 * initializing is set and reopen a closed cache. Writes serialize the container under the same
 * lock. The clear methods delete the whole disk cache, reopen an empty one and clear the RAM
 * handler. Pause and stop clear only while cacheEnabled is true; clearing sets it false and the
 * next save sets it true again.
 */
package com.bridato.syncdrive.android.model.manager;

import android.os.Build;
import android.os.StatFs;

import com.bridato.syncdrive.android.model.adapters.RamDescriptionContainerHandler;
import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileContentMapper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ObjectInputStream;
import com.bridato.syncdrive.android.model.util.ObjectInputStreamFactory;
import com.bridato.syncdrive.android.model.util.ObjectOutputStream;
import com.bridato.syncdrive.android.model.util.ObjectOutputStreamFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

/**
 * Manages caches of lists of items
 */
@Singleton
public class ListCacheManagerImpl implements ListCacheManager {

    /**
     * Set in the constructor before ModelCacheParams is built, because the params field
     * initializer copies this value when the params object is created.
     */
    static int diskCacheSize = 0;

    private final Object lock = new Object();
    private ListCacheManagerImpl.ModelCacheParams cacheParams;
    /**
     * True until initDiskCache finishes. Readers wait on it, and clearDiskCache sets it again
     * while it deletes.
     */
    private boolean initializing = true;
    /**
     * Decides whether clearOnPause and clearOnStop do any work.
     */
    private boolean cacheEnabled = true;

    private final RamDescriptionContainerHandler ramHandler;
    /**
     * Stays null when there was too little space, opening failed or the cache was just deleted.
     * Reads and writes are then skipped.
     */
    private DiskLruCache diskCache;

    private Log log;

    private final ObjectOutputStreamFactory outputStreamFactory;
    private final ObjectInputStreamFactory inputStreamFactory;
    private final FileContentMapper keyMapper;

    @Inject
    public ListCacheManagerImpl(DeviceProperties deviceProperties, Log log,
                                ObjectOutputStreamFactory outputStreamFactory,
                                ObjectInputStreamFactory inputStreamFactory,
                                DataStorage dataStorage, RamDescriptionContainerHandler ramHandler,
                                FileContentMapper keyMapper) {
        this.log = log;
        this.outputStreamFactory = outputStreamFactory;
        this.inputStreamFactory = inputStreamFactory;
        // Must run before cacheParams is created below, since the params object reads the static
        // size.
        diskCacheSize = (int)deviceProperties.getListDiskCacheSize();
        this.ramHandler = ramHandler;
        this.keyMapper = keyMapper;
        this.log.debug("ListCacheManagerImpl", "mDiskCacheSize: %d", diskCacheSize);
        cacheParams = new ListCacheManagerImpl.ModelCacheParams(
                new File(dataStorage.getModelCachePath()));
        // ModelCacheParams sets this to true, so the cache is opened during construction.
        if (cacheParams.initDiskCacheOnCreation) {
            initDiskCacheSafely();
        }
    }

    /**
     * Holds the lock because initDiskCache calls notifyAll, which requires owning the monitor.
     */
    private void initDiskCacheSafely() {
        synchronized (lock) {
            initDiskCache();
        }
    }

    /**
     * The caller must hold the lock. Opening is skipped if the cache is already open. The flag
     * reset and notify at the end run even when opening was skipped or failed, so waiting readers
     * are never stuck.
     */
    private void initDiskCache() {
        if (diskCache == null || diskCache.isClosed()) {
            File diskCacheDir = cacheParams.diskCacheDir;
            File path = cacheParams.diskCacheDir;
            if (cacheParams.diskCacheEnabled && diskCacheDir != null) {
                if (!diskCacheDir.exists()) {
                    diskCacheDir.mkdirs();
                }

                long usableSpace;
                final boolean isGingerbreadOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
                if (isGingerbreadOrAbove) {
                    usableSpace = diskCacheDir.getUsableSpace();
                } else {
                    // Before Gingerbread there is no getUsableSpace. Free space is block size
                    // times available blocks, cast to long first: 4096 bytes × 1,000,000 blocks is
                    // about 4.1 GB, which is beyond the int range.
                    final StatFs stats = new StatFs(diskCacheDir.getPath());
                    usableSpace = (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
                }

                // Opens only when free space strictly exceeds the limit; otherwise diskCache stays
                // null.
                if (usableSpace > cacheParams.diskCacheSize) {
                    try {
                        long start = System.currentTimeMillis();
                        // DiskLruCache discards the stored entries when the app version passed
                        // here differs from the one in its journal.
                        diskCache = DiskLruCache.open(
                                diskCacheDir,
                                4,
                                1, cacheParams.diskCacheSize
                        );
                        log.debug("ListCacheManagerImpl", "Disk cache initialized, took: %dms, size: %dbytes",
                                System.currentTimeMillis() - start, cacheParams.diskCacheSize);
                    } catch (final IOException e) {
                        // With no directory, later calls to initDiskCache skip opening.
                        cacheParams.diskCacheDir = null;
                        log.errorWithThrowable("ListCacheManagerImpl", "initDiskCache - %s", e);
                    }
                }
            }
        }
        initializing = false;
        lock.notifyAll();
    }

    /**
     * The caller holds the lock and has checked that diskCache is not null.
     */
    private void writeToDiskCache(String key, DescriptionContainer<DescriptionItem> container)
            throws IOException {
        final DiskLruCache.Snapshot oldSnapshot = diskCache.get(key);
        if (oldSnapshot != null) {
            oldSnapshot.getInputStream(0).close();
        }

        final DiskLruCache.Editor editor = diskCache.edit(key);
        // DiskLruCache returns null while another edit of the same key is open, and then nothing
        // is written.
        if (editor != null) {
            final OutputStream out = editor.newOutputStream(0);
            ObjectOutputStream objectOutputStream = outputStreamFactory.create(out);
            objectOutputStream.writeObject(container);
            objectOutputStream.flush();
            objectOutputStream.close();
            editor.commit();
            out.close();
            // Writes the journal so the committed entry survives a restart.
            diskCache.flush();
        }
    }

    @SuppressWarnings("unchecked")
    private DescriptionContainer<DescriptionItem> readFromDiskCache(String key) {
        DescriptionContainer<DescriptionItem> model = null;
        InputStream inputStream = null;
        synchronized (lock) {
            while (initializing) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            // Reopens the cache if a delete closed it and the reopen did not happen.
            initDiskCache();
            if (diskCache != null) {
                try {
                    final DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot != null) {
                        log.debug("ListCacheManagerImpl", "Disk cache hit");
                        inputStream = snapshot.getInputStream(0);
                        if (inputStream != null) {
                            final ObjectInputStream objectInputStream = inputStreamFactory.create(inputStream);
                            if (objectInputStream != null) {
                                final Object object = objectInputStream.readObject();
                                if (object instanceof DescriptionContainer) {
                                    model = (DescriptionContainer<DescriptionItem>) object;
                                }
                                objectInputStream.close();
                            }
                        }
                    }
                } catch (final IOException e) {
                    log.errorWithThrowable(
                            "ListCacheManagerImpl",
                            "getModelFromDiskCache io - %s",
                            e);
                } catch (final ClassNotFoundException e) {
                    log.errorWithThrowable(
                            "ListCacheManagerImpl",
                            "getModelFromDiskCache - %s",
                            e);
                } finally {
                    // Closes the snapshot stream on every path, including after an exception.
                    IOUtils.closeQuietly(inputStream);
                }
            }
        }
        return model;
    }

    /**
     * Turns off further pause and stop clears until the next save. It deletes all entries and
     * reopens an empty cache. The RAM handler is cleared outside the lock, even when no disk cache
     * was open.
     */
    private void clearDiskCache() {
        synchronized (lock) {
            cacheEnabled = false;
            if (diskCache != null && !diskCache.isClosed()) {
                initializing = true;
                try {
                    diskCache.delete();
                    log.debug("ListCacheManagerImpl", "Disk cache cleared");
                } catch (final IOException e) {
                    log.errorWithThrowable("ListCacheManagerImpl", "clearCache - %s", e);
                }
                diskCache = null;
                // Taking the same lock again is allowed because Java monitors are reentrant. This
                // call also resets initializing.
                initDiskCacheSafely();
            }
        }
        if (ramHandler != null) {
            // RAM clear part
            ramHandler.clearCache();
        }
    }

    @Override
    public final DescriptionContainer<DescriptionItem> getDescriptionItems(Object param) {
        DescriptionContainer<DescriptionItem> container = null;
        if (param != null) {
            long start = System.currentTimeMillis();
            // Parameters with equal strings map to the same entry. A null parameter returns null
            // without touching the disk.
            String key = keyMapper.mapKey(param.toString());
            container = readFromDiskCache(key);
            log.debug("ListCacheManagerImpl", "getDescriptionItems, key: %s, took: %dms, contains: %b",
                    key, System.currentTimeMillis() - start, container != null);
        }
        return container;
    }

    @Override
    public final void saveDescriptionItems(Object param,
                                           DescriptionContainer<DescriptionItem> container) {
        if (param != null) {
            long start = System.currentTimeMillis();
            String key = keyMapper.mapKey(param.toString());

            // saving to disk
            if (key != null && container != null) {
                synchronized (lock) {
                    // Unlike reads, writes do not reopen a closed cache.
                    if (diskCache != null) {
                        try {
                            // cache holds data again, so pause or stop may clear it
                            cacheEnabled = true;
                            writeToDiskCache(key, container);
                        } catch (final IOException e) {
                            log.debug("ListCacheManagerImpl", "try to recreate dir of cache");
                            // mkdirs returns true only when it creates the directory, so the
                            // single retry happens only after the directory was missing.
                            if (diskCache.getDirectory().mkdirs()) {
                                try {
                                    writeToDiskCache(key, container);
                                } catch (final IOException e1) {
                                    log.errorWithThrowable("ListCacheManagerImpl", "addBitmapToCache after IO - %s", e);
                                }
                            }
                            log.errorWithThrowable("ListCacheManagerImpl", "addBitmapToCache - %s", e);
                            e.printStackTrace();
                        } catch (final Exception e) {
                            log.errorWithThrowable("ListCacheManagerImpl", "addBitmapToCache - %s", e);
                        }
                    }
                }
            }
            log.debug("ListCacheManagerImpl", "saveDescriptors, key: %s, took: %dms.",
                    key, System.currentTimeMillis() - start);
        }
    }

    @Override
    public final void clear() {
        clearDiskCache();
    }

    @Override
    public final void clearOnPause() {
        // Clears at most once per save cycle, since clearing sets cacheEnabled to false.
        if (cacheEnabled) {
            clearDiskCache();
        }
    }

    @Override
    public final void clearOnStop() {
        if (cacheEnabled) {
            clearDiskCache();
        }
    }

    /**
     * Creates a cache parameter with a custom disk cache location.
     */
    private static class ModelCacheParams {
        /**
         * Disk cache directory
         */
        public File diskCacheDir;
        /**
         * Disk cache size
         */
        public int diskCacheSize = ListCacheManagerImpl.diskCacheSize;
        /**
         * Whether the disk cache may be created
         */
        public boolean diskCacheEnabled;
        /**
         * Whether the disk cache is initialized on creation
         */
        public boolean initDiskCacheOnCreation = true;

        /**
         * A null directory turns off the disk cache.
         */
        public ModelCacheParams(final File diskCacheDir) {
            this.diskCacheDir = diskCacheDir;
            diskCacheEnabled = diskCacheDir != null;
        }
    }
}
