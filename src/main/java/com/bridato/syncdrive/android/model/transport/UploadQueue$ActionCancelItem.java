/*
 * Wraps one item in a queue action; the constructor sets the inherited request field to
 * CANCEL_ITEM, so each instance describes a cancel of that item.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

class UploadQueue$ActionCancelItem extends UploadQueue$ActionBase {
    public DescriptionItem item;
    final UploadQueue uploadQueue;

    public UploadQueue$ActionCancelItem(final UploadQueue queue, final DescriptionItem item) {
        super(queue, (byte) 0);
        this.uploadQueue = queue;
        super.request = UploadQueue$ActionRequest.CANCEL_ITEM;
        this.item = item;
    }
}
