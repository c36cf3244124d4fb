/*
 * Endpoint that loads shares as cursor-backed items, bounded by AbstractCursorDescriptionItem.
 * Like the list loads of DataEndPoint, it returns void and hands a DescriptionContainer<T> to the
 * ListGuiCallback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractCursorDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

public interface ShareDataEndPoint<T extends AbstractCursorDescriptionItem>
        extends EndPoint<T> {

    public void loadShares(ListQueryDto queryDto,
            ListGuiCallback<DescriptionContainer<T>> callback);

}
