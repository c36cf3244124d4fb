/*
 * Keeps a registry of thumbnail downloaders by key and serves each cloud download request through
 * the one that request names. Before any network call, it checks that a downloader and a url exist
 * and that the url has not already answered 400. A NetworkImageResourceLoader created for each
 * call does the fetch and decoding.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Picks the downloader a cloud request names and decodes what it fetches to the requested size.
 * Urls that answered "no thumbnail" before are not asked again.
 */
@Singleton
public class DownloadersImpl implements ThumbnailCacheManager.Downloaders {

    private static final String TAG = "DownloadersImpl";
    /**
     * Matches the status that DownloaderImpl records permanently when the server has no thumbnail.
     */
    private static final int ERR_CODE_NO_THUMBNAIL = 400;

    private final Map<String, ThumbnailCacheManager.Downloader> downloaders =
            new HashMap<String, ThumbnailCacheManager.Downloader>();
    private final ApiConfigManager apiConfigManager;
    private final ThumbnailCachingConfig cachingConfig;
    private final ThumbnailRetryHash retryHash;
    private final Log log;

    @Inject
    public DownloadersImpl(ApiConfigManager apiConfigManager, ThumbnailCachingConfig cachingConfig,
            ThumbnailRetryHash retryHash, Log log) {
        this.apiConfigManager = apiConfigManager;
        this.cachingConfig = cachingConfig;
        this.retryHash = retryHash;
        this.log = log;
    }

    @Override
    public final void register(String key, ThumbnailCacheManager.Downloader downloader) {
        synchronized (downloaders) {
            // A second registration under the same key replaces the first.
            downloaders.put(key, downloader);
        }
    }

    @Override
    public final ThumbnailDownloadManager.ThumbnailDownloadParams download(
            ThumbnailDownloadManager.ThumbnailDownloadParams params) throws ModelException {
        ThumbnailCacheManagerImpl.CloudLoadRequest request = params.request;
        ThumbnailCacheManager.Downloader downloader;
        // The lock pairs with register, which may run on another thread.
        synchronized (downloaders) {
            downloader = request != null ? downloaders.get(request.downloaderKey) : null;
        }
        // Also reached when params carries no request, so request is non-null past this check.
        if (downloader == null) {
            throw new ModelException("err_thumbnail_downloader");
        }
        String url = params.item.buildUrl(apiConfigManager, false);
        if (TextUtils.isEmpty(url)) {
            throw new ModelException("err_filenotfound");
        }
        if (retryHash.containsUrl(url, ERR_CODE_NO_THUMBNAIL)) {
            log.debug(TAG, "no thumbnail for %s", url);
            throw new ModelException("err_no_thumbnail");
        }
        // A tag of any other type is passed as null, so the item is fetched as the user's own.
        Object shareTag = request.getExtra("share_collection_item_key");
        NetworkImageResourceLoader loader = new NetworkImageResourceLoader(cachingConfig, downloader, log,
                params.recycler);
        // The first pair of sizes is the source's and the second is the requested one. The bitmap
        // is written into params, which is the same object returned.
        params.bitmap = loader.loadBitmap(url, null,
                shareTag instanceof ThumbnailCacheManager.ShareCollectionItemRequestTag
                        ? (ThumbnailCacheManager.ShareCollectionItemRequestTag) shareTag : null,
                params.sourceWidth, params.sourceHeight, params.width, params.height);
        return params;
    }
}
