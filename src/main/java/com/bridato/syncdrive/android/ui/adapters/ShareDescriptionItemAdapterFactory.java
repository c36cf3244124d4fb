/*
 * Declares the factory contract for building cursor-backed list adapters for share items, each
 * bound to a paging activity and to a list view and gallery view pair.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.widget.GridView;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface ShareDescriptionItemAdapterFactory
        extends CursorDescriptionItemAdapterFactory<ShareDescriptionItem> {
    /**
     * Implementations build one adapter per call from the activity, both views, the query and the
     * layout mode.
     */
    public CursorDescriptionItemAdapter<ShareDescriptionItem> createAdapter(PagingActivity pagingActivity,
            ListView myListView, GridView myGalleryView, ListQueryDto query, boolean allChecked, int layoutMode);
}
