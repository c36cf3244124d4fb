/*
 * Single-method factory contract; the returned shared-playlist details action is scoped to the
 * activity passed in.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

/**
 * Builds the action that fetches a shared playlist's details, for one activity.
 */
public interface RetrieveSharedPlaylistInfoActionFactory {
    RetrieveSharedPlaylistInfoAction create(Activity activity);
}
