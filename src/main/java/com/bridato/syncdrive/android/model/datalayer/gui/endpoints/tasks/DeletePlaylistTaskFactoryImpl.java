/*
 * Singleton factory that holds the logger, playlist manager and list cache shared by every
 * DeletePlaylistTask it builds. Callers supply only the playlists to delete and the callback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeletePlaylistTaskFactoryImpl implements DeletePlaylistTaskFactory {
    private final PlaylistDefinitionManager manager;
    private final Log log;
    private final ListCacheManager cacheManager;
    @Inject
    public DeletePlaylistTaskFactoryImpl(Log log,
            PlaylistDefinitionManager manager, ListCacheManager cacheManager) {
        this.log = log;
        this.manager = manager;
        this.cacheManager = cacheManager;
    }

    @Override
    public final DeletePlaylistTask create(
            ArrayList<PlaylistDefinitionParameters> items, GuiCallback<Boolean> callback) {
        // Each call builds a new task around the same injected dependencies; the caller still has
        // to execute it.
        return new DeletePlaylistTask(log, manager, cacheManager, items, callback);
    }
}
