/*
 * Creates a CursorListPagingMechanism for one list from its screen-level arguments: the paging
 * activity, the adapter, the query and two flags.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface CursorListPagingMechanismFactory<T extends AbstractCursorDescriptionItem> {
    CursorListPagingMechanism<T> create(PagingActivity pagingActivity,
            PagingAdapter<T> adapter, ListQueryDto queryDto, boolean cacheable,
            boolean showProgress);

}
