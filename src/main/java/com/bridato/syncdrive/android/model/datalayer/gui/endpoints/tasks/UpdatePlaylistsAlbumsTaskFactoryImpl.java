/*
 * Singleton factory that receives the logger, playlist manager, query mapper, file collector and
 * selection handler through injection. It combines them with each call's arguments to build a new
 * UpdatePlaylistsAlbumsTask.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.mappers.collectors.FileCollector;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.SelectionHandler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpdatePlaylistsAlbumsTaskFactoryImpl implements UpdatePlaylistsAlbumsTaskFactory {
    private final Log log;
    private final PlaylistManager playlistManager;
    private final QueryMapper queryMapper;
    private final FileCollector fileCollector;
    private final SelectionHandler selectionHandler;

    @Inject
    public UpdatePlaylistsAlbumsTaskFactoryImpl(Log log, PlaylistManager playlistManager,
            QueryMapper queryMapper, FileCollector fileCollector,
            SelectionHandler selectionHandler) {
        this.log = log;
        this.playlistManager = playlistManager;
        this.queryMapper = queryMapper;
        this.fileCollector = fileCollector;
        this.selectionHandler = selectionHandler;
    }

    @Override
    public final UpdatePlaylistsAlbumsTask createUpdatePlaylistsAlbumsTask(String selectionType,
            String userId, String newName, String name, String[] itemPaths,
            ListQueryDto listQueryDto, GuiCallback<String[]> callback) {

        // The task constructor takes its arguments in a different order: shared dependencies
        // first, then the caller's values, with the selection handler placed between the list
        // query and the callback. Several adjacent arguments are Strings, so getting this order
        // wrong would swap them without any compile error.
        return new UpdatePlaylistsAlbumsTask(log, playlistManager, queryMapper, fileCollector,
                selectionType, userId, newName, name, itemPaths, listQueryDto, selectionHandler,
                callback);
    }
}
