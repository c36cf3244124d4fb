/*
 * Contract for building a NewPlaylistTask from a name, a description, song ids and an overwrite
 * flag; the callback receives a String array.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;

/**
 * Creates the tasks that create a playlist or album.
 */
public interface NewPlayListTaskFactory {

    NewPlaylistTask create(String name, String description, String[] songIds, boolean overwrite, GuiCallback<String[]> callback);
}
