/*
 * Supplies access tokens for shares, keeping them in a small disk cache keyed by share uid and
 * serializing work per share. getToken takes a per-share lock object, synchronizes on it and lets
 * a TokenHelper read the cache, fetch a new or refreshed token through RemoteShareTokenController
 * when needed, and write the result back. Cache access goes through cacheLock and initCache, which
 * opens the DiskLruCache lazily and reopens it after clearCache. A failure coded
 * err_share_not_found is handed to ShareUnsyncHandler before it is rethrown.
 */
package com.bridato.syncdrive.android.model.share;

import android.content.Context;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.io.IOUtils;

@Singleton
public class ShareTokenManager {
    private static final String TAG = "ShareTokenManager";
    /**
     * Passed to DiskLruCache.open as the app version; the library discards existing entries when
     * it differs from the version recorded in the cache journal.
     */
    private static final int APP_VERSION = 4;
    /**
     * One value per key, so every read and write uses index 0.
     */
    private static final int VALUE_COUNT = 1;
    /**
     * Cache cap of 65536 bytes; DiskLruCache evicts least recently used entries once the total
     * exceeds it.
     */
    private static final long DISK_CACHE_SIZE = 64 * 1024;

    final Context context;
    final ApiConfigManager apiConfigManager;
    final Client client;
    final AuthenticationManager authenticationManager;
    final HttpRequestHelper httpRequestHelper;
    final private DataStorage dataStorage;
    final private ShareUnsyncHandler unsyncHandler;

    final Log log;

    /**
     * Null until the first initCache and briefly again inside clearCache; read and replaced only
     * while holding cacheLock.
     */
    private DiskLruCache diskCache;
    /**
     * Guards diskCache and every open, read, write, remove and clear on it, independently of the
     * per-share locks.
     */
    private final Object cacheLock = new Object();

    @Inject
    public ShareTokenManager(Log log, Context context, ApiConfigManager apiConfigManager, Client client,
                             AuthenticationManager authenticationManager, HttpRequestHelper httpRequestHelper,
                             DataStorage dataStorage, ShareUnsyncHandler unsyncHandler) {
        this.log = log;
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.client = client;
        this.authenticationManager = authenticationManager;
        this.httpRequestHelper = httpRequestHelper;
        this.dataStorage = dataStorage;
        this.unsyncHandler = unsyncHandler;
        lockObjects = new LinkedHashMap<>();
    }

    // keeps share tokens out of the log
    static String maskToken(String token) {
        // Null and empty tokens pass through unchanged, so the log still shows when a token was
        // missing; any other value logs as three asterisks.
        return TextUtils.isEmpty(token) ? token : "***";
    }

    /**
     * Without a cached token it requests a new one by share uid, otherwise it refreshes the cached
     * token; an empty result throws err_illegalargument, so callers never receive an empty token.
     */
    String getNewTokenFromShareManager(String shareUid, String cachedToken) throws ModelException {
        String newToken;
        if (TextUtils.isEmpty(cachedToken)) {
            newToken = new RemoteShareTokenController(log, context, apiConfigManager, client, authenticationManager,
                    httpRequestHelper).getAuthTokenOfShare(shareUid, null, null, null);
        } else {
            newToken = new RemoteShareTokenController(log, context, apiConfigManager, client, authenticationManager,
                    httpRequestHelper).refreshShareTokenOfShare(cachedToken);
        }
        if (TextUtils.isEmpty(newToken)) {
            throw new ModelException("err_illegalargument", "ShareManager did not return a token");
        }
        log.debug(TAG, "getNewTokenFromShareManager(%s, %s): returning %s", shareUid,
                maskToken(cachedToken), maskToken(newToken));
        return newToken;
    }

    /**
     * Per-share lock objects keyed by share uid, guarded by synchronizing on this map itself,
     * which also covers lockUsers.
     */
    private final HashMap<String, ShareTokenManager$LockObject> lockObjects;
    // number of callers holding or waiting for each share's lock, guarded by lockObjects
    private final HashMap<String, Integer> lockUsers = new HashMap<>();
    /**
     * Returns the share's lock object, creating it or clearing its idle flag, and counts one more
     * user, all under the lockObjects monitor so it cannot race the release in getToken. Example:
     * with A idle and B busy, acquiring C gives a size of 3 before pruning, removes A and logs 3
     * then 2. An idle lock not yet pruned is simply reused by its own share.
     */
    private ShareTokenManager$LockObject acquireLockObject(String shareUid) {
        synchronized (lockObjects) {
            ShareTokenManager$LockObject lockObj = lockObjects.get(shareUid);
            if (lockObj == null) {
                lockObj = new ShareTokenManager$LockObject();
                lockObjects.put(shareUid, lockObj);
            } else {
                lockObj.idle = false;
            }
            Integer users = lockUsers.get(shareUid);
            lockUsers.put(shareUid, users == null ? 1 : users + 1);
            // second stage: clean locks for finished shares
            int sizeBefore = lockObjects.size();
            if (sizeBefore > 1) {
                List<String> keysToRemove = new ArrayList<>();
                // Keys are collected first and removed afterwards, since removing from the map
                // while iterating its key set would throw ConcurrentModificationException.
                for (String key : lockObjects.keySet()) {
                    if (!key.equals(shareUid) && lockObjects.get(key).idle) {
                        keysToRemove.add(key);
                    }
                }
                for (String key : keysToRemove) {
                    lockObjects.remove(key);
                }
                log.debug(TAG, "live objects before: %d, now: %d", sizeBefore, lockObjects.size());
            }
            return lockObj;
        }
    }

    /**
     * Must run with cacheLock held, as every caller does. Opens the cache when it is null or
     * closed, creating the share state folder first; when already open it only recreates the cache
     * directory. Returns false when the folder cannot be made or opening fails, leaving diskCache
     * as it was.
     */
    private boolean initCache() {
        boolean isCacheInitialized = true;
        String path = dataStorage.getShareStatePath();
        File directory = new File(path);
        if (diskCache == null || diskCache.isClosed()) {
            directory = new File(path);
            if (!directory.exists()) {
                directory.mkdirs();
                if (!directory.isDirectory()) {
                    isCacheInitialized = false;
                    log.debug(TAG, "Could not create share token cache folder");
                }
            }
            if (isCacheInitialized) {
                try {
                    long begin = System.currentTimeMillis();
                    diskCache = DiskLruCache.open(directory, APP_VERSION,
                            VALUE_COUNT, DISK_CACHE_SIZE);
                    log.debug(TAG, "Share disk cache initialized, took: %dms, size: %dbytes",
                            System.currentTimeMillis() - begin, DISK_CACHE_SIZE);
                } catch (IOException e) {
                    e.printStackTrace();
                    log.debug(TAG, "Could not open share token cache");
                    isCacheInitialized = false;
                }
            }
        } else {
            diskCache.getDirectory().mkdirs();
            directory = new File(path);
            if (!directory.isDirectory()) {
                log.debug(TAG, "Could not create share token cache folder using mkdirsIfRequired()");
                isCacheInitialized = false;
            }
        }
        log.debug(TAG, "initCache(%s): %b", path, isCacheInitialized);
        return isCacheInitialized;
    }

    /**
     * Writes a token under the given key, which callers pass as the share uid. An empty key or
     * token returns false without writing, and so does a null editor, which edit returns while
     * another edit of that key is open. Bytes use the platform default charset, matching the
     * decoding in getCachedToken.
     */
    boolean storeTokenInCache(String remoteUri, String token) {
        boolean ok = false;
        synchronized (cacheLock) {
            if (initCache()) {
                if (!TextUtils.isEmpty(remoteUri) && !TextUtils.isEmpty(token)) {
                    try {
                        DiskLruCache.Snapshot value = diskCache.get(remoteUri);
                        if (value != null) {
                            value.getInputStream(0).close();
                        }
                        DiskLruCache.Editor editor = diskCache.edit(remoteUri);
                        if (editor != null) {
                            OutputStream outputStream = editor.newOutputStream(0);
                            outputStream.write(token.getBytes());
                            editor.commit();
                            outputStream.close();
                            diskCache.flush();
                            ok = true;
                            log.debug(TAG, "storeTokenInCache(%s, %s): success", remoteUri, maskToken(token));
                        } else {
                            log.debug(TAG, "storeTokenInCache(%s, %s): failed, editor is null", remoteUri,
                                    maskToken(token));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        log.debug(TAG, "storeTokenInCache(%s, %s): failed, got io exception", remoteUri,
                                maskToken(token));
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Returns true whenever the remove call completes, even with no entry present (logged as
     * isRemoved=false); false only if the cache cannot be opened or removal throws.
     */
    final boolean removeTokenFromCache(String remoteUri) {
        synchronized (cacheLock) {
            boolean ok = false;
            if (initCache()) {
                try {
                    boolean isRemoved = diskCache.remove(remoteUri);
                    log.debug(TAG, "removeTokenFromCache(%s): success (isRemoved=%b)", remoteUri, isRemoved);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    log.debug(TAG, "removeTokenFromCache(%s): failed, got io exception", remoteUri);
                }
            }
            return ok;
        }
    }

    /**
     * Returns the cached token, or null when the cache cannot be opened, holds no entry or the
     * read fails; the whole value stream is copied and decoded, and the finally block closes it on
     * every path.
     */
    final String getCachedToken(String remoteUri) {
        String token = null;
        InputStream inputStream = null;
        synchronized (cacheLock) {
            if (initCache()) {
                try {
                    DiskLruCache.Snapshot value = diskCache.get(remoteUri);
                    if (value != null) {
                        inputStream = value.getInputStream(0);
                        if (inputStream != null) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            IOUtils.copy(inputStream, out);
                            token = new String(out.toByteArray());
                            out.close();
                        } else {
                            log.debug(TAG, "getCachedToken(%s): got null inputstream", remoteUri);
                        }
                    } else {
                        log.debug(TAG, "getCachedToken(%s): no value for key", remoteUri);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    log.debug(TAG, "Could not read token from share token cache");
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }
            log.debug(TAG, "getCachedToken(%s): returning %s", remoteUri, maskToken(token));
            return token;
        }
    }

    /**
     * Deletes every cached token and reopens an empty cache right away. Nulling the field first
     * makes initCache open a new one.
     */
    public final void clearCache() {
        synchronized (cacheLock) {
            try {
                if (initCache()) {
                    // DiskLruCache.delete closes the cache and deletes all files in its directory;
                    // the following initCache recreates the folder.
                    diskCache.delete();
                    diskCache = null;
                    initCache();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls for the same share run one at a time on that share's lock, while different shares run
     * in parallel. The lock is marked idle when the last caller holding or waiting for it exits,
     * success or failure, so a later acquire for another share can prune it.
     */
    public final String getToken(String shareUid, boolean forceRefresh) throws ModelException {
        // Acquiring before entering the synchronized block counts this caller while it waits, so
        // the lock cannot be marked idle and pruned while someone is queued on it.
        ShareTokenManager$LockObject lockObj = acquireLockObject(shareUid);
        synchronized (lockObj) {
            try {
                return new ShareTokenManager$TokenHelper(this, lockObj).getToken(shareUid, forceRefresh);
            } catch (ModelException ex) {
                // Only a missing share triggers the unsync; other error codes are rethrown
                // unchanged.
                if ("err_share_not_found".equals(ex.getCode())) {
                    unsyncHandler.scheduleUnsync(shareUid, ex);
                }
                throw ex;
            } finally {
                // The decrement runs under the lockObjects monitor, atomic with
                // acquireLockObject's increment. Example: two callers for share X raise the count
                // to 2; the first to leave drops it to 1 and X stays busy; the second drops it to
                // 0, removing the count and marking X idle.
                synchronized (lockObjects) {
                    int users = lockUsers.get(shareUid) - 1;
                    if (users == 0) {
                        lockUsers.remove(shareUid);
                        lockObj.idle = true;
                    } else {
                        lockUsers.put(shareUid, users);
                    }
                }
            }
        }
    }
}
