/*
 * Gives callers a ThumbnailCacheManager without tying them to whatever object owns it.
 */
package com.bridato.syncdrive.android.model.application;

import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;

public interface ThumbnailCacheManagerProvider {

    /**
     * Get the ThumbnailCacheManager to use.
     */
    ThumbnailCacheManager getThumbnailCacheManager();

}
