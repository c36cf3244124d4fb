/*
 * Creates an update action for an activity and group item, with showDialog choosing confirmation
 * or an immediate update.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;

public interface UpdatePlaylistsAlbumsActionFactory {
    UpdatePlaylistsAlbumsAction create(Activity activity, GroupDescriptionItem groupDescriptionItem, boolean showDialog);
}
