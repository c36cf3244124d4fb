/*
 * Endpoint that loads share resources as cursor-backed items. It returns void and delivers a
 * DescriptionContainer<T> through the ListGuiCallback, as the other list loads do.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

public interface ShareResourceDataEndPoint<T extends AbstractCursorDescriptionItem> extends EndPoint<T> {
    public void loadShareResources(ListQueryDto query, ListGuiCallback<DescriptionContainer<T>> callback);
}
