/*
 * Names the cursor adapter factory for share resource items, adding no members of its own.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;

public interface ShareResourceDescriptionItemAdapterFactory
        extends CursorDescriptionItemAdapterFactory<ShareResourceDescriptionItem> {

}
