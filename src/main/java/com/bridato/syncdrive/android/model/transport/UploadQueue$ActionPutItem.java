/*
 * Wraps one item to be added to the queue together with the forceAdd flag as given; the
 * constructor sets the inherited request field to PUT_ITEM.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

class UploadQueue$ActionPutItem extends UploadQueue$ActionBase {
    public boolean forceAdd;
    public DescriptionItem item;
    final UploadQueue uploadQueue;

    public UploadQueue$ActionPutItem(final UploadQueue queue, final DescriptionItem item, final boolean forceAdd) {
        super(queue, (byte) 0);
        this.uploadQueue = queue;
        super.request = UploadQueue$ActionRequest.PUT_ITEM;
        this.item = item;
        this.forceAdd = forceAdd;
    }
}
