/*
 * Receives the answers to the value requests that Files submits for an item's local path. A found
 * path goes to Files$1$1, which opens it or, if the file is gone, downloads the item. A failed
 * lookup of a tagged request goes to Files$1$2, which downloads the item. Downloads go through
 * showItemAndUpdateCache, which starts the download and submits a further IGNORE-mode request to
 * this same listener. The drawable callbacks do nothing or return the value unchanged.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.ui.gui.fragments.ContentPicker;

class Files$1 implements ThumbnailCacheManager.OnLoadResponseListener {
    final Files files;

    Files$1(Files files) {
        this.files = files;
    }

    /**
     * Called on the UI thread by Files$1$1 and Files$1$2. localPath is the stale cached path or
     * null. The new request is keyed by the item checksum, not by the uid or content token that
     * the opening requests use.
     */
    void showItemAndUpdateCache(DescriptionItem item, String localPath) {
        files.showItem(item);
        ThumbnailCacheManagerImpl.ValueLoadRequest lr = new ThumbnailCacheManagerImpl.ValueLoadRequest(item.getChecksum(),
                files.typeRecognizationUtils.toValueType(item.getExtension()),
                ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.IGNORE, localPath, this);
        files.thumbnailCacheManagerProvider.getThumbnailCacheManager().submitValueRequest(lr);
    }

    @Override
    public final void onLoaded(ThumbnailCacheManager.LoadRequest r, Drawable value) {
    }

    @Override
    public final Drawable decorate(Drawable value,
                            ThumbnailCacheManager.LoadRequest loadRequest) {
        return value;
    }

    @Override
    public final void onValueLoaded(ThumbnailCacheManager.LoadRequest r, String value) {
        // Without a tag there is no item to open, so the response is only logged.
        if (value == null || r.getTag() == null) {
            files.log.warning("gui.views.Files", "onLoadResponse, r.key: %s, value: %s", r.getKey(), value);
            return;
        }
        if (files.pagingActivity != null) {
            Activity activity = files.pagingActivity.getActivity2();
            if (activity != null) {
                activity.runOnUiThread(new Files$1$1(this, value, r));
            }
        }
    }

    @Override
    public final void onError(ThumbnailCacheManager.LoadRequest r, Throwable error) {
        if (!(r instanceof ThumbnailCacheManagerImpl.ValueLoadRequest) || r.getTag() == null) {
            files.log.debug("gui.views.Files", "onLoadError, r.key: %s, r.tag: %s", r.getKey(), r.getTag());
            if (files.isPickerMode() && (r instanceof ThumbnailCacheManagerImpl.ValueLoadRequest)) {
                ThumbnailCacheManagerImpl.ValueLoadRequest vr = (ThumbnailCacheManagerImpl.ValueLoadRequest) r;
                // In picker mode, a failed request that is not in IGNORE mode disables the picker
                // action; other such failures are only logged.
                if (vr.getRequestMode() != ThumbnailCacheManagerImpl.ValueLoadRequest.ValueRequestMode.IGNORE) {
                    ((ContentPicker) files.pagingActivity).setActionEnabled(false);
                    return;
                }
                return;
            }
            return;
        }
        if (files.pagingActivity != null) {
            Activity activity = files.pagingActivity.getActivity2();
            if (activity != null) {
                activity.runOnUiThread(new Files$1$2(this, r));
            }
        }
    }
}
