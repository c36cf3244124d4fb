/*
 * Lets callers get a SlidesViewAdapter for one activity, listener, SlidesView and list query
 * without supplying the shared services the adapter also needs; the caller picks the item type on
 * each call.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.widgets.SlidesView;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;

public interface SlidesViewAdapterFactory {

    <T extends AbstractDescriptionItem> SlidesViewAdapter<T> create(PagingActivity activity,
                                                                    SlidesViewAdapter.SlidesViewAdapterListener<T> slidesViewAdapterListener, SlidesView slidesView,
                                                                    ListQueryDto queryDto, boolean isOriginalSource);
}
