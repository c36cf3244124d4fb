/*
 * A singleton that holds the log, the cache manager provider and the caching config, and builds a
 * ThumbnailHelper on each call. Each helper gets those shared dependencies bound to the given
 * activity and image view.
 */
package com.bridato.syncdrive.android.ui.util;

import android.app.Activity;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.application.ThumbnailCacheManagerProvider;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCachingConfig;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThumbnailHelperFactoryImpl implements ThumbnailHelperFactory {

    private final Log log;
    private final ThumbnailCacheManagerProvider cacheManagerProvider;
    private final ThumbnailCachingConfig cachingConfig;

    @Inject
    public ThumbnailHelperFactoryImpl(Log log, ThumbnailCacheManagerProvider cacheManagerProvider, ThumbnailCachingConfig cachingConfig) {
        this.log = log;
        this.cacheManagerProvider = cacheManagerProvider;
        this.cachingConfig = cachingConfig;
    }

    @Override
    public final ThumbnailHelper create(Activity activity, ImageView imageView) {
        // A new helper on every call, since each helper keeps per-image state in its fields.
        return new ThumbnailHelper(log, cacheManagerProvider, cachingConfig, activity, imageView);
    }
}
