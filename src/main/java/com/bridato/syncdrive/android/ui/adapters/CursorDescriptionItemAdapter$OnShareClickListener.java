package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;

/**
 * Receives clicks on share rows for loaded items only.
 */
public interface CursorDescriptionItemAdapter$OnShareClickListener<T extends AbstractDescriptionItem> {

        /**
         * Called when the user clicks a share row
         *
         * @param item resource to share
         */
        void onShareClick(T item);
    }
