/*
 * Declares how callers get a new UpdateItemInfoAction for a context, item and index.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public interface UpdateItemInfoActionFactory {

    UpdateItemInfoAction create(Context context, DescriptionItem item, int user);

}
