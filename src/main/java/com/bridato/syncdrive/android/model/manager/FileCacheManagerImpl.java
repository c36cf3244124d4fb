/*
 * Keeps an index of preview files in the preview directory, capped at 800 entries and at a byte
 * budget from the device properties, and evicts the oldest entry first. The constructor starts a
 * background thread that works under the lock. If the stored preview data version is below 4, it
 * wipes the directory and records 4. Otherwise it scans the files already on disk into the index.
 * In both cases it then sets the initialized flag and wakes any waiters, and insert and remove
 * block until that flag is set. A FIFO queue of names orders the entries for eviction, and a map
 * from name to info holds the entries themselves.
 */
package com.bridato.syncdrive.android.model.manager;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.FileFactory;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileCacheManagerImpl implements FileCacheManager{

    final Log log;

    final DataStorage dataStorage;

    final PreferenceManager preferenceManager;

    private FileFactory fileFactory;

    /**
     * Names of counted entries in arrival order, so the head is the oldest. Its capacity of 800
     * equals the entry limit checked in the scan and in insert.
     */
    final ArrayBlockingQueue<String> keyQueue;

    /**
     * Only entries whose directory equals this path are queued and counted against the limits.
     */
    String cacheDirectory;

    /**
     * Maps name to entry. Entries from other directories live only here and are never evicted by
     * this class.
     */
    HashMap<String, FileCacheInfo> cacheMap = null;

    /**
     * Running byte total of counted entries. It grows by each entry's reported size and shrinks
     * only when removeHelper actually deletes a file.
     */
    long cachedDataSize = 0;

    /**
     * The check runs before each addition, so the total can end above this budget by the last
     * entry's size.
     */
    long maxCacheSize;

    Object lock = new Object();

    boolean initialized = false;

    @Inject
    public FileCacheManagerImpl(Log log, FileFactory fileFactory, DataStorage dataStorage,
                                DeviceProperties deviceProperties, PreferenceManager preferenceManager) {

        this.log = log;
        this.fileFactory = fileFactory;
        this.cacheMap = new HashMap<>();
        this.preferenceManager = preferenceManager;
        this.keyQueue = new ArrayBlockingQueue<>(800);
        this.dataStorage = dataStorage;
        this.cacheDirectory = dataStorage.getPreviewPath("FileCacheManagerImpl");
        this.maxCacheSize = deviceProperties.getMaxPreviewCacheSize();

        // The scan runs off the constructing thread, so construction does not wait for disk I/O.
        new Thread(new Runnable(){
            @Override
            public void run() {

                synchronized (lock) {
                    int versionLast = preferenceManager.getPreviewDataVersion();
                    // Stored data older than version 4 is discarded and the index starts empty;
                    // the next start will scan the directory.
                    if(versionLast < 4) {
                        dataStorage.clearPreviewDirectory("FileCacheManagerImpl", false);
                        preferenceManager.setPreviewDataVersion(4);
                        log.debug("FileCacheManagerImpl", "buildPreviewCache, data is no longer valid, clear, current: %d, valid: %d", versionLast, 4);
                    }else{
                        long start = System.currentTimeMillis();

                        try {
                            File folder = new File(cacheDirectory);
                            // A missing directory leaves the index empty.
                            if(folder.exists() && folder.isDirectory()){
                                File[] files = folder.listFiles();
                                log.debug("FileCacheManagerImpl", "buildPreviewCache, files.size: %d", files.length);
                                for(File file : files){
                                    if (file.isFile()) {
                                        FileCacheInfo entry = new FileCacheInfo();
                                        entry.setName(file.getName());
                                        entry.setPath(file.getAbsolutePath());
                                        entry.setSize(file.length());
                                        // Before each file is added, the oldest entries are
                                        // evicted until fewer than 800 are queued and the total is
                                        // within budget. For example, with a 10 MB budget and 12
                                        // MB counted, heads are removed until the total is at most
                                        // 10 MB. Each pass polls one name, so the loop ends at the
                                        // latest when the queue is empty.
                                        while (keyQueue.size() >= 800
                                            || (cachedDataSize > maxCacheSize && !keyQueue.isEmpty())) {
                                            FileCacheInfo head = pollOldest();
                                            if(head != null) removeHelper(head);
                                        }
                                        try {
                                            // The loop above leaves a free slot, so this put does
                                            // not block.
                                            keyQueue.put(entry.getName());
                                        } catch (InterruptedException e) {
                                            log.debug("FileCacheManagerImpl", "buildPreviewCache, e: %s", e);
                                        }
                                        cacheMap.put(entry.getName(), entry);
                                        cachedDataSize += entry.getSize();
                                    } else {
                                        log.debug("FileCacheManagerImpl", "folder: %s", file);
                                    }
                                }
                            }
                        }catch (Exception e) {
                            log.debug("FileCacheManagerImpl", "buildPreviewCache, exc: %s", e);
                        }
                        log.debug("FileCacheManagerImpl", "buildPreviewCache, q{c, m}: {%d, %d}, d{c, m}: {%d, %d}, took: %dms",
                            keyQueue.size(), 800, cachedDataSize, maxCacheSize, System.currentTimeMillis() - start);
                    }
                    // Set after a wipe, a scan or a failure alike, so waiting callers are always
                    // released.
                    initialized = true;
                    lock.notifyAll();
                }

            }
        }).start();
    }

    @Override
    public final void clear() {
        // Empties only the map. The queue and the byte total keep their values, so a later poll of
        // those names finds no entry.
        cacheMap.clear();
    }

    @Override
    public final FileCacheInfo getCacheInfo(String cacheKey) {
        FileCacheInfo cacheInfo = null;
        try{
            cacheInfo = cacheMap.get(cacheKey);
        }catch (Exception e){
            e.printStackTrace();
        }
        return cacheInfo;
    }

    @Override
    public final void insert(FileCacheInfo fileCacheObject) {

        // Waits for the startup scan. An interrupted wait is ignored and the insert goes ahead.
        if(!initialized) {
            synchronized(lock) {
                try {
                    while (!initialized) {
                        lock.wait();
                    }
                }
                catch (InterruptedException e) {}
            }
        }

        log.debug("FileCacheManagerImpl", "> insert");

        if(fileCacheObject != null && fileCacheObject.getName() != null && cacheMap != null) {

            // Entries from any other directory skip the queue and the byte total, and go straight
            // into the map.
            if(TextUtils.equals(fileCacheObject.getDirectory(), this.cacheDirectory)) {
                // At most one oldest entry is evicted per insert. If 800 are queued, one is polled
                // and removed, and after the put the count is back at 800.
                if (keyQueue.size() >= 800
                    || cachedDataSize > maxCacheSize) {
                    log.debug("FileCacheManagerImpl", "[insert] remove old one, queue.size: %d, cachedDataSize: %d", keyQueue.size(), cachedDataSize);
                    FileCacheInfo head = pollOldest();
                    if (head != null)
                        remove(head);
                }
                try {
                    keyQueue.put(fileCacheObject.getName());
                } catch (InterruptedException e) {
                    log.debug("FileCacheManagerImpl", "[insert] %s", e.getMessage());
                } catch (Exception e){
                    log.debug("FileCacheManagerImpl", "[insert] %s", e.getMessage());
                }
                // Adds the size the caller reports, not the file's length on disk.
                cachedDataSize += fileCacheObject.getSize();
                log.debug("FileCacheManagerImpl", "insert, q{c, m}: {%d, %d}, d{c, m}: {%d, %d}",
                    keyQueue.size(), 800, cachedDataSize, maxCacheSize);
            }

            log.debug("FileCacheManagerImpl", "[insert] let's put into the cache");
            // An existing entry with the same name is replaced.
            cacheMap.put(fileCacheObject.getName(), fileCacheObject);
            log.debug("FileCacheManagerImpl", "< insert");
        } else {
            log.debug("FileCacheManagerImpl", "< insert");
        }
    }

    /**
     * Drops the map entry by name. The file is deleted only when the stored path matches the given
     * one and the file exists and is writable. The byte total falls only if the delete succeeds.
     * Returns the removed map entry, or null if the name was unknown.
     */
    final FileCacheInfo removeHelper(final FileCacheInfo cacheInfo) {
        log.debug("FileCacheManagerImpl", "> removeHelper");
        FileCacheInfo removed = cacheMap.remove(cacheInfo.getName());
        log.debug("FileCacheManagerImpl", "[remove] first milestone");
        if (removed != null && cacheInfo.getPath().equals(removed.getPath())) {
            File old = fileFactory.create(removed.getPath());
            log.debug("FileCacheManagerImpl", "[remove] check if exists and can write");
            if (old != null && old.exists() && old.canWrite()) {
                try {
                    log.debug("FileCacheManagerImpl", "[remove] try delete");
                    // The length is read before the delete, since a deleted file reports length 0.
                    long fileSize = old.length();
                    if(old.delete()) {
                        cachedDataSize -= fileSize;
                    }
                } catch (SecurityException e) {
                    log.debug("FileCacheManagerImpl", "[remove] %s", e.getMessage());
                }
                log.debug("FileCacheManagerImpl", "[remove] remove from queue");
                // When called through pollOldest the name is already gone from the queue; this
                // covers direct calls to remove.
                keyQueue.remove(cacheInfo.getName());
            }
        }
        log.debug("FileCacheManagerImpl", "< remove");
        return removed;
    }

    @Override
    public final FileCacheInfo remove(final FileCacheInfo cacheInfo) {
        // Waits for the startup scan like insert does, and also ignores interruption.
        if(!initialized)
        {
            synchronized(lock)
            {
                try {
                    while (!initialized) {
                        lock.wait();
                    }
                }
                catch (InterruptedException e) {}
            }
        }
        return removeHelper(cacheInfo);
    }

    /**
     * Returns null when the queue is empty or when the polled name has no map entry, for example
     * after clear.
     */
    final FileCacheInfo pollOldest(){
        String oldestKey = keyQueue.poll();
        FileCacheInfo head = null;
        if(oldestKey != null){
            head = getCacheInfo(oldestKey);
        }
        return head;
    }
}
