/*
 * Narrows the generic cursor paging-mechanism factory to share items, so callers get a
 * CursorListPagingMechanism typed for ShareDescriptionItem.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface ShareListPagingMechanismFactory
        extends CursorListPagingMechanismFactory<ShareDescriptionItem> {

    /**
     * Re-declared with the concrete item type; builds one mechanism per call for the given
     * activity, adapter and query.
     */
    @Override
    public CursorListPagingMechanism<ShareDescriptionItem> create(PagingActivity pagingActivity,
            PagingAdapter<ShareDescriptionItem> pagingAdapter, ListQueryDto query,
            boolean shouldStartFirstPage, boolean isGallery);

}
