/*
 * Produces NewPlaylistTask objects that carry the name, description, song ids, overwrite flag and
 * callback given to create, together with the injected Log and PlaylistManager. The factory keeps
 * no per-request state, so one instance can serve many requests, and each create call returns a
 * fresh task bound to the shared PlaylistManager.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NewPlayListTaskFactoryImpl implements NewPlayListTaskFactory {

    private final Log log;
    private final PlaylistManager playlistManager;

    @Inject
    public NewPlayListTaskFactoryImpl(Log log, PlaylistManager playlistManager) {
        super();
        this.log = log;
        this.playlistManager = playlistManager;
    }

    @Override
    public final NewPlaylistTask create(String name, String description, String[] songIds,
            boolean overwrite, GuiCallback<String[]> callback) {
        return new NewPlaylistTask(log, playlistManager, name, description,
                songIds, overwrite, callback);
    }

}
