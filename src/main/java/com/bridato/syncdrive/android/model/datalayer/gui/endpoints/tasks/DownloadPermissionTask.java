/*
 * Checks in the background whether a remote file can be downloaded, and delivers a Boolean or an
 * error to the callback. A non-negative file id selects the size check by id, and a negative one
 * selects the availability check from query parameters. Both checks take the flag for whether to
 * check overall available storage.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.workers.FileController;

public class DownloadPermissionTask extends AsyncTask {
    private final FileController fileController;

    private final FileDetailQueryParameters queryParameters;

    private final GuiCallback<Boolean> callback;

    private ModelException error = null;

    /**
     * A value of 0 or more selects checkRemoteAvailableSize; for example, -1 routes to
     * checkRemoteAvailability with the query parameters instead.
     */
    private long fileId = 0;

    private boolean checkOverallStorage;

    @Override
    protected Object doInBackground(Object[] args) {
        return checkPermission();
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean res = (Boolean) result;
        // Any non-null Boolean, false included, counts as success, so a refused permission arrives
        // through onSuccess(false).
        if (res != null) {
            callback.onSuccess(res);
        } else if (error != null) {
            callback.onError(error);
        } else {
            // This covers the case where the controller returned null without throwing, which is
            // reported as a ModelException built from an empty string and "no".
            ModelException e = new ModelException("", "no");
            callback.onError(e);
        }
    }

    public DownloadPermissionTask(Log log, FileController fileController,
            FileDetailQueryParameters queryParams, long fileId,
            GuiCallback<Boolean> guiCallback,
            boolean checkSizeOfOverallAvailableStorage) {
        super(log);
        this.fileController = fileController;
        // Used by the query-parameter branch when the file id is negative.
        queryParameters = queryParams;
        callback = guiCallback;
        this.fileId = fileId;
        this.checkOverallStorage = checkSizeOfOverallAvailableStorage;
    }

    @Override
    protected void onPreExecute() {
        callback.setTask(this);
    }

    private Boolean checkPermission() {
        Boolean result = null;
        try {
            // A thrown ModelException leaves result null and is stored for onPostExecute to
            // report.
            if (fileId >= 0) {
                result = fileController.checkRemoteAvailableSize(fileId, checkOverallStorage);
            } else {
                result = fileController.checkRemoteAvailability(queryParameters, checkOverallStorage);
            }
        } catch (ModelException e) {
            error = e;
        }
        return result;
    }
}
