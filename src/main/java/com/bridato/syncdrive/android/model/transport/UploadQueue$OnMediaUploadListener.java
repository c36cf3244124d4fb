/*
 * Receives each item the queue records as uploaded or skipped, with whether its path hash was
 * removed.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public interface UploadQueue$OnMediaUploadListener {
    void onMediaUploaded(final DescriptionItem item, final boolean processed);
}
