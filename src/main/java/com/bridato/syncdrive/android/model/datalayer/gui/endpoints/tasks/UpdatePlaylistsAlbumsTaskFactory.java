/*
 * Declares how callers get an UpdatePlaylistsAlbumsTask by giving only the selection type, user,
 * names, item paths, optional list query and callback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;

public interface UpdatePlaylistsAlbumsTaskFactory {
    UpdatePlaylistsAlbumsTask createUpdatePlaylistsAlbumsTask(String selectionType, String userId,
            String newName, String name, String[] itemPaths, ListQueryDto listQuery,
            GuiCallback<String[]> callback);
}
