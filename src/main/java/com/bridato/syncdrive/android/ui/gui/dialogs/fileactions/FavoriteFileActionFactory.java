/*
 * Creates a FavoriteFileAction for an activity, a list of items and whether to add or remove the
 * favorite mark.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.List;

public interface FavoriteFileActionFactory {
    FavoriteFileAction createAction(Activity activity, List<DescriptionItem> descriptionItems, boolean favorite);
}
