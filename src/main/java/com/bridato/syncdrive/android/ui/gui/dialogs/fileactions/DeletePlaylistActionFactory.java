/*
 * Single-method factory contract; each call yields a delete action scoped to the passed activity.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

/**
 * Builds a playlist or album delete action for one activity.
 */
public interface DeletePlaylistActionFactory {
    DeletePlaylistAction create(Activity activity);
}
