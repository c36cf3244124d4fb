/*
 * Deletes a set of playlist definitions one by one in the background and reports the overall
 * outcome as a Boolean. Each deletion clears the list cache first and then asks
 * PlaylistDefinitionManager to delete it. A failed deletion does not stop the loop. The failure is
 * recorded, and onPostExecute then calls onError with the recorded exception instead of onSuccess.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;

public class DeletePlaylistTask extends AsyncTask {
    private final PlaylistDefinitionManager manager;

    private final ListCacheManager cacheManager;

    private final ArrayList<PlaylistDefinitionParameters> parameters;

    private final GuiCallback<Boolean> callback;

    /**
     * If several deletions fail, only the last exception is kept, because each catch overwrites
     * this field.
     */
    private ModelException error = null;

    @Override
    protected Object doInBackground(Object[] args) {
        return deletePlaylists();
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean res = (Boolean) result;
        // The result is true only when no deletion in the loop threw.
        if (res) {
            callback.onSuccess(res);
        } else {
            callback.onError(error);
        }
    }

    /**
     * Takes either one parameter or a list. A non-null list wins, and a null list yields a new
     * one-element list holding the single parameter, which is null when called through the public
     * constructor.
     */
    private DeletePlaylistTask(Log log, PlaylistDefinitionManager manager,
            ListCacheManager cacheManager, PlaylistDefinitionParameters parameter,
            ArrayList<PlaylistDefinitionParameters> items, GuiCallback<Boolean> callback) {
        super(log);
        this.manager = manager;
        this.cacheManager = cacheManager;
        if (items != null) {
            this.parameters = items;
        } else {
            this.parameters = new ArrayList<>();
            this.parameters.add(parameter);
        }
        this.callback = callback;
    }

    public DeletePlaylistTask(Log log, PlaylistDefinitionManager playlistDefinitionManager,
            ListCacheManager listCacheManager, ArrayList<PlaylistDefinitionParameters> parameters,
            GuiCallback<Boolean> callback) {
        this(log, playlistDefinitionManager, listCacheManager, null, parameters,
                callback);
    }

    @Override
    protected void onPreExecute() {
        callback.setTask(this);
    }

    private Boolean deletePlaylists() {
        Boolean result = true;

        // Every parameter is attempted even after an earlier failure, so a later success does not
        // reset result to true.
        for (PlaylistDefinitionParameters parameter : parameters) {
            try {
                ItemQueryDto deleteQuery = new ItemQueryDto();
                deleteQuery.setFileName(parameter.getSpecificPlaylistUID());
                // The cache is cleared before each delete attempt, whether or not that attempt
                // then succeeds.
                cacheManager.clearOnStop();
                manager.deletePlaylist(parameter);
            } catch (ModelException e) {
                error = e;
                result = false;
            }
        }
        return result;
    }
}
