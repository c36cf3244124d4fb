/*
 * Fetches the total item count of a shared playlist in an AsyncTask and reports it to a GUI
 * callback. doInBackground builds the request from the share fields and returns the count, keeping
 * any ModelException in error; onPostExecute then chooses onSuccess or onError from that field and
 * the result.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

public class SharedPlaylistTotalCountTask extends AsyncTask {

    /**
     * Set only by fetchTotalCount; non-null means onPostExecute reports failure.
     */
    private ModelException error;
    private final PlaylistManager playlistManager;
    private final AbstractGuiCallback<Integer> callback;

    private String server;
    private String shareUid;
    private String shareLocation;
    private String mediaServer;

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchTotalCount();
    }

    @Override
    public void onPostExecute(Object result) {
        // The cast relies on doInBackground returning an Integer or null.
        Integer totalCountResult = (Integer) result;
        // A null count with no error also goes to onError, which then receives a null exception.
        if (error == null && totalCountResult != null) {
            callback.onSuccess(totalCountResult);
        } else {
            callback.onError(error);
        }
    }

    public SharedPlaylistTotalCountTask(String server,
                                        String shareUid,
                                        String shareLocation,
                                        String mediaServer,
                                        Log log,
                                        PlaylistManager playlistManager,
                                        AbstractGuiCallback<Integer> callback) {
        super(log);
        this.server = server;
        this.shareUid = shareUid;
        this.shareLocation = shareLocation;
        this.mediaServer = mediaServer;
        this.playlistManager = playlistManager;
        this.callback = callback;
    }

    private Integer fetchTotalCount() {
        PlaylistDefinitionParameters params = new PlaylistDefinitionParameters();
        params.setServer(server);
        params.setShareUid(shareUid);
        params.setShareLocation(shareLocation);
        params.setMediaServer(mediaServer);
        // Only the response's total count is read, so the request asks for a single item, sorted
        // by versionCreated descending.
        params.setCount(1);
        params.setStart(1);

        SortInfoDto sort = new SortInfoDto();
        sort.setField("versionCreated");
        sort.setSortType("desc");
        params.setSort(sort);

        // A ModelException is kept for onPostExecute and null returned; other exceptions are not
        // caught here.
        try {
            return playlistManager.getPlaylist(params, true).getTotalCount();
        } catch (ModelException e) {
            error = e;
            return null;
        }
    }
}
