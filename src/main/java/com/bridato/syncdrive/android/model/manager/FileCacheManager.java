/*
 * Declares a cache of FileCacheInfo entries, each looked up by a string cache key, that can be
 * cleared as a whole.
 */
package com.bridato.syncdrive.android.model.manager;

import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;

/**
 * Bounded cache of preview files kept on the device, looked up by cache key.
 */
public interface FileCacheManager {

    void clear();

    FileCacheInfo getCacheInfo(String cacheKey);

    void insert(FileCacheInfo fileCacheObject);

    FileCacheInfo remove(FileCacheInfo cacheInfo);
}
