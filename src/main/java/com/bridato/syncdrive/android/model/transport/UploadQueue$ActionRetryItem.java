/*
 * Holds an item for a retry action; the constructor passes a null queue and sets no request type.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

class UploadQueue$ActionRetryItem extends UploadQueue$ActionBase {
    public DescriptionItem item;

    protected UploadQueue$ActionRetryItem() {
        super(null, (byte) 0);
    }
}
