/*
 * Runs on the UI thread after a cached local path arrives for a requested item: the file is opened
 * or handed to the content picker if it is still on disk, and downloaded otherwise.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.ui.gui.fragments.ContentPicker;

import java.io.File;

class Files$1$1 implements Runnable {
    final ThumbnailCacheManager.LoadRequest request;
    final String localPath;
    final Files$1 outer;

    Files$1$1(Files$1 listener, String path, ThumbnailCacheManager.LoadRequest loadRequest) {
        outer = listener;
        localPath = path;
        request = loadRequest;
    }

    @Override
    public final void run() {
        // A cached path may point to a file that has since been removed, so existence is checked
        // before use.
        if (new File(localPath).exists()) {
            outer.files.log.debug("gui.views.Files", " native, localPath = %s", localPath);
            if (outer.files.isPickerMode()) {
                ((ContentPicker) outer.files.pagingActivity).onNameChosen(localPath);
            } else {
                outer.files.openLocalFile(localPath);
            }
        } else {
            outer.showItemAndUpdateCache((DescriptionItem) request.getTag(), localPath);
        }
    }
}
