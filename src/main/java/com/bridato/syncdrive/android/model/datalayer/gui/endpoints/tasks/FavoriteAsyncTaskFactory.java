/*
 * Builds a FavoriteAsyncTask for the given items, favorite state and callback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.List;

public interface FavoriteAsyncTaskFactory {
    FavoriteAsyncTask create(List<DescriptionItem> items, boolean favorite, GuiCallback callback);
}
