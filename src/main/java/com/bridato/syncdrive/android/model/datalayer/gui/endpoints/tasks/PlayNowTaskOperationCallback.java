/*
 * Dispatches an untyped task result by its runtime type. A List is handed on item by item, an
 * Integer is handed on once as a count, and any other result is ignored.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;

import java.util.List;

/**
 * Hands each play-now item a PlayNowTask touched to doOnPlayNowContentsAction, with the number of
 * items the operation touched; a removal reports only its count, with no item.
 */
public abstract class PlayNowTaskOperationCallback extends AbstractGuiCallback<Object> {

    protected abstract void doOnPlayNowContentsAction(PlayNowDescriptionItem item, int operation);

    @Override
    public void onSuccess(Object result) {
        // Elements that are not PlayNowDescriptionItem are skipped, yet the count passed is the
        // full list size. For example, a list of 3 with one foreign element gives two calls, each
        // with 3.
        if (result instanceof List) {
            List<?> items = (List<?>) result;
            for (Object item : items) {
                if (item instanceof PlayNowDescriptionItem) {
                    doOnPlayNowContentsAction((PlayNowDescriptionItem) item, items.size());
                }
            }
        } else if (result instanceof Integer) {
            // Subclasses must accept a null item on this path.
            doOnPlayNowContentsAction(null, (Integer) result);
        }
    }
}
