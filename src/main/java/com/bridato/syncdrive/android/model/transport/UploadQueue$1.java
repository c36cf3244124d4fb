/*
 * Listens for thumbnail loads made for the upload queue and turns each finished load into
 * follow-up work. A successful load and a failed one are handled the same way: each passes the
 * request to indexImageRequest, then tells transferCallback onThumbnailLoaded when one is set.
 * indexImageRequest acts only on a CloneLoadRequest tagged as a PICTURE. For those it submits two
 * IMAGE SAVE value requests whose answers come back through thumbnailLoadListener. decorate
 * returns the drawable as it is.
 */
package com.bridato.syncdrive.android.model.transport;

import android.graphics.drawable.Drawable;

import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;

class UploadQueue$1 implements ThumbnailCacheManager.OnLoadResponseListener {
    /**
     * Owning queue; every callback reads the queue's log, thumbnail provider,
     * thumbnailLoadListener and transferCallback through this reference.
     */
    final UploadQueue uploadQueue;

    UploadQueue$1(final UploadQueue queue) {
        this.uploadQueue = queue;
    }

    @Override
    public final void onValueLoaded(final ThumbnailCacheManager.LoadRequest request, final String value) {
        // Only logs; a completed value request needs no further step here.
        this.uploadQueue.log.debug("transport.UploadQueue", "value operation successful, r.key: %s, value: %s", request.getKey(), value);
    }

    // Queues image value requests for both paths of a cloned picture request.
    private void indexImageRequest(final ThumbnailCacheManager.LoadRequest request) {
        // Both instanceof checks guard the casts below, so any other request type or tag is
        // ignored without error.
        if (request instanceof ThumbnailCacheManagerImpl.CloneLoadRequest && request.getTag() instanceof ThumbnailCacheManager.ThumbnailRequestTag) {
            final ThumbnailCacheManager.ThumbnailRequestTag tag = (ThumbnailCacheManager.ThumbnailRequestTag)request.getTag();
            if (tag.mediaType == ThumbnailCacheManager.MediaType.PICTURE) {
                this.uploadQueue.log.debug("transport.UploadQueue", "handleImageIndex, to index images, itemUid: %s", tag.itemUid);
                // The same item uid is saved twice, first against the clone's local path and then
                // against its source path.
                this.uploadQueue.thumbnailCacheManagerProvider.getThumbnailCacheManager().submitValueRequest(new ThumbnailCacheManagerImpl.ValueLoadRequest(tag.itemUid, ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE, ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE, ((ThumbnailCacheManagerImpl.CloneLoadRequest)request).getLocalPath(), this.uploadQueue.thumbnailLoadListener));
                this.uploadQueue.thumbnailCacheManagerProvider.getThumbnailCacheManager().submitValueRequest(new ThumbnailCacheManagerImpl.ValueLoadRequest(tag.itemUid, ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE, ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.SAVE, ((ThumbnailCacheManagerImpl.CloneLoadRequest)request).getSourcePath(), this.uploadQueue.thumbnailLoadListener));
            }
        }
    }

    @Override
    public final void onLoaded(final ThumbnailCacheManager.LoadRequest request, final Drawable drawable) {
        this.uploadQueue.log.debug("transport.UploadQueue", "operation successfully r.key: %s", request.getKey());
        indexImageRequest(request);
        if (this.uploadQueue.transferCallback != null) {
            this.uploadQueue.transferCallback.onThumbnailLoaded();
        }
    }

    @Override
    public final void onError(final ThumbnailCacheManager.LoadRequest request, final Throwable t) {
        this.uploadQueue.log.debug("transport.UploadQueue", "operation failed r.key: %s, r: %s ", request.getKey(), request);
        // A failed load is indexed exactly like a loaded one, because indexImageRequest uses only
        // the request and never the drawable.
        indexImageRequest(request);
        if (this.uploadQueue.transferCallback != null) {
            this.uploadQueue.transferCallback.onThumbnailLoaded();
        }
    }

    @Override
    public final Drawable decorate(final Drawable drawable, final ThumbnailCacheManager.LoadRequest request) {
        // No overlay is applied; the caller gets back the same drawable it passed in.
        return drawable;
    }
}
