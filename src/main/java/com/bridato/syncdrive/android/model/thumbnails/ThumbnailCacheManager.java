/*
 * Declares the contract between the views and the thumbnail machinery: requests go in through the
 * submit and load methods, and results come back to each request's listener after decorate has
 * run. Alongside the contract sit the tag types a request carries, the downloader interfaces that
 * fetch cloud thumbnails, and controls for cache size, swaps, loading and a set of kept bitmaps.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bridato.syncdrive.android.model.ModelException;

import java.io.InputStream;
import java.util.List;

/**
 * Loads thumbnails, clones and indexed values (local paths of cloud items) for the views. Results
 * arrive through each request's OnLoadResponseListener on a worker thread.
 */
public interface ThumbnailCacheManager {

    void submitCloneRequest(LoadRequest req);

    void submitValueRequest(LoadRequest req);

    /**
     * Returns the cached drawable right away when the request allows cache lookup; otherwise
     * queues the load and returns null.
     */
    Drawable loadImage(LoadRequest request);

    Drawable loadContact(LoadRequest req);

    void shutdown(boolean deleteCache);

    void trimMemory();

    void clearCache(boolean deleteCache);

    void setCacheSize(int size);

    int queueSwaps(List<String> keys);

    int clearSwaps();

    /** Pending swaps, or -1 when swapping is disabled. */
    int getRemainingCount();

    /** While disabled, loadImage answers only from the cache and queues nothing. */
    void setLoadingEnabled(boolean enabled);

    /** Cancels every queued request that has not started yet. */
    void cancelPendingRequests();

    void putBitmap(int w, Bitmap bitmap);

    Bitmap getBitmap(int w);

    void clearBitmaps();

    /**
     * getCacheKey is the key a result is cached under; for contact requests it is the phone number
     * or email being looked up. getExtra carries optional data, such as a share tag under
     * "share_collection_item_key".
     */
    interface LoadRequest {
        String getKey();

        String getCacheKey();

        Object getTag();

        Object getExtra(String key);
    }

    interface ImageLoadRequest extends LoadRequest {
    }

    interface OnLoadResponseListener {
        void onLoaded(LoadRequest request, Drawable drawable);

        void onError(LoadRequest request, Throwable e);

        void onValueLoaded(LoadRequest request, String value);

        /** Lets the listener wrap the drawable before onLoaded gets it. */
        Drawable decorate(Drawable drawable, LoadRequest request);
    }

    /**
     * Opens the stream of one cloud thumbnail; a share item of another user is fetched with the
     * share's token.
     */
    interface Downloader {
        InputStream download(String url, String authorization, ShareCollectionItemRequestTag shareRequestTag)
                throws ModelException;
    }

    /**
     * Downloaders registered by key; a cloud request names the one that serves it.
     */
    interface Downloaders {
        void register(String key, Downloader downloader);

        /**
         * Declared to throw any Exception, so an implementation may narrow it, as DownloadersImpl
         * does to ModelException.
         */
        ThumbnailDownloadManager.ThumbnailDownloadParams download(ThumbnailDownloadManager.ThumbnailDownloadParams params)
                throws Exception;
    }

    /**
     * Names the kind of local media a clone request rebuilds.
     */
    enum MediaType {
        PICTURE, VIDEO, SONG, DOC
    }

    /**
     * What a clone request needs to rebuild a local thumbnail: for pictures the content uri, media
     * id and orientation; filePath is the local file the value index stores.
     */
    class ThumbnailRequestTag {
        public final MediaType mediaType;
        /**
         * Not final, so the uid can be filled in after construction.
         */
        public String itemUid;
        public final String path;
        public final String uri;
        public final long mediaId;
        public final boolean isUri;
        public final String orientation;
        public final String filePath;

        public ThumbnailRequestTag(MediaType mediaType, String itemUid, String path, long mediaId, boolean isUri,
                String orientation, String filePath) {
            this.mediaType = mediaType;
            this.itemUid = itemUid;
            this.path = path;
            // uri always holds the same string as path.
            this.uri = path;
            this.mediaId = mediaId;
            this.isUri = isUri;
            this.orientation = orientation;
            this.filePath = filePath;
        }

        public ThumbnailRequestTag(MediaType mediaType, String itemUid, String path, String filePath) {
            // Without media details, the tag has mediaId -1, isUri false and no orientation.
            this(mediaType, itemUid, path, -1, false, null, filePath);
        }

        @Override
        public String toString() {
            // filePath, uri and the picture details are left out of this text.
            return "ThumbnailRequestTag{" + mediaType + ", " + itemUid + ", " + path + "}";
        }
    }

    /**
     * Marks a thumbnail of a shared collection's item; shares of others are fetched with the
     * share's token instead of the user's session.
     */
    class ShareCollectionItemRequestTag {
        public final String shareUid;
        public final String resourceUid;
        public final String contentToken;
        /**
         * When null, DownloaderImpl fetches a token by shareUid instead.
         */
        public final String shareToken;
        /**
         * True means the user owns the share, so no share token is sent at all.
         */
        public final boolean isShareByMe;

        public ShareCollectionItemRequestTag(String shareUid, String resourceUid, String contentToken,
                String shareToken, boolean isShareByMe) {
            this.shareUid = shareUid;
            this.resourceUid = resourceUid;
            this.contentToken = contentToken;
            this.shareToken = shareToken;
            this.isShareByMe = isShareByMe;
        }
    }
}
