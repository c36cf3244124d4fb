/*
 * Single-method factory; each call yields a new-album-or-playlist action tied to the passed
 * activity.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

/**
 * Builds the action that creates a new album or playlist, for one activity.
 */
public interface NewAlbumPlaylistActionFactory {
    NewAlbumPlaylistAction create(Activity activity);
}
