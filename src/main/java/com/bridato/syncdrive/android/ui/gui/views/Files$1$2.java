/*
 * Runs on the UI thread when a tagged cache lookup fails, and starts a download of the tagged item
 * with no known local path.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;

class Files$1$2 implements Runnable {
    final ThumbnailCacheManager.LoadRequest request;
    final Files$1 outer;

    Files$1$2(Files$1 listener, ThumbnailCacheManager.LoadRequest loadRequest) {
        outer = listener;
        request = loadRequest;
    }

    @Override
    public final void run() {
        outer.showItemAndUpdateCache((DescriptionItem) request.getTag(), null);
    }
}
