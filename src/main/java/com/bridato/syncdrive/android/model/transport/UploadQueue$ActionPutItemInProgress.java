/*
 * Wraps one item in an action whose inherited request field the constructor sets to
 * PUT_ITEM_IN_PROGRESS; unlike the plain put action it has no forceAdd flag.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

class UploadQueue$ActionPutItemInProgress extends UploadQueue$ActionBase {
    public DescriptionItem item;
    final UploadQueue uploadQueue;

    public UploadQueue$ActionPutItemInProgress(final UploadQueue queue, final DescriptionItem item) {
        super(queue, (byte) 0);
        this.uploadQueue = queue;
        super.request = UploadQueue$ActionRequest.PUT_ITEM_IN_PROGRESS;
        this.item = item;
    }
}
