/*
 * Contract for building a DeletePlaylistTask from the playlists to remove; the callback receives
 * the task's Boolean outcome.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import java.util.ArrayList;

/**
 * Creates the tasks that delete playlists.
 */
public interface DeletePlaylistTaskFactory {

    DeletePlaylistTask create(ArrayList<PlaylistDefinitionParameters> items, GuiCallback<Boolean> callback);
}
