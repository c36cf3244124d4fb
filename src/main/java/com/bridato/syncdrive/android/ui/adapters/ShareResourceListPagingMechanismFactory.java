/*
 * Narrows the generic cursor paging-mechanism factory to share resource items, fixing the item
 * type of both the mechanism and the adapter.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface ShareResourceListPagingMechanismFactory
        extends CursorListPagingMechanismFactory<ShareResourceDescriptionItem> {

    /**
     * Re-declared with ShareResourceDescriptionItem so callers get a typed mechanism; one is built
     * per call.
     */
    @Override
    public CursorListPagingMechanism<ShareResourceDescriptionItem> create(
            PagingActivity pagingActivity,
            PagingAdapter<ShareResourceDescriptionItem> pagingAdapter, ListQueryDto query,
            boolean shouldStartFirstPage, boolean isGallery);

}
