/*
 * Takes each loaded page of description items or a load error, and lets callers find and remove
 * items, reload, and get page names for a given page size.
 */
package com.bridato.syncdrive.android.model.adapters.paging;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;

public interface PagingAdapter<T extends AbstractDescriptionItem> {
    void onPageLoaded(boolean success,
            int nextPage, DescriptionContainer<T> dc, boolean force);

    void onLoadError(Exception exception, boolean invalidate);

    int indexOf(T item);

    void removeItem(int position);

    void reload();

    String[] getPageNames(int pageSize);
}
