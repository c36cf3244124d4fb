/*
 * Finds out in the background where a file's content is, either only locally or through the
 * download controller's content query. The answer is returned as a ContentQueryResponse tagged
 * with the given item. onPreExecute records a start time so getElapsedTime can measure how long
 * the task has run. In local-only mode the optional local path set through setLocalPath is passed
 * to the lookup, so that setter has to be called before the task runs to take effect.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.ContentQueryResponse;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.workers.FileDownloadController;

public class FileExistenceTask extends AsyncTask {
    private final FileDownloadController downloadController;

    private final FileDetailQueryParameters queryParameters;

    private final GuiCallback<ContentQueryResponse> callback;

    private final DescriptionItem item;

    private final boolean localOnly;

    /**
     * This stays null unless setLocalPath is called, and only the local-only branch reads it.
     */
    private String localPath;

    private ModelException error;

    /**
     * The value 0 means the task has not started, and getElapsedTime then returns 0.
     */
    private long startTime = 0;

    public FileExistenceTask(Log log,
            FileDownloadController downloadController,
            FileDetailQueryParameters queryParams,
            DescriptionItem item,
            GuiCallback<ContentQueryResponse> guiCallback,
            boolean localOnly) {
        super(log);
        this.downloadController = downloadController;
        this.queryParameters = queryParams;
        this.callback = guiCallback;
        this.localOnly = localOnly;
        this.item = item;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return queryContent();
    }

    @Override
    protected void onPreExecute() {
        callback.setTask(this);
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onPostExecute(Object result) {
        ContentQueryResponse res = (ContentQueryResponse) result;
        if (res != null) {
            callback.onSuccess(res);
        } else if (error != null) {
            callback.onError(error);
        } else {
            // Reached when neither a response nor an error was produced, and reported as a
            // ModelException built from an empty string and "no".
            ModelException e = new ModelException("", "no");
            callback.onError(e);
        }
    }

    private ContentQueryResponse queryContent() {
        ContentQueryResponse response = null;
        try {
            if (localOnly) {
                // A null lookup result yields a response with location NONE and a null URI instead
                // of an error, so "not found locally" arrives through onSuccess.
                String localFilePath = downloadController.getLocalFilePath(queryParameters, localPath);
                response = new ContentQueryResponse();
                response.setLocation(localFilePath == null ? ContentQueryResponse.Location.NONE
                        : ContentQueryResponse.Location.LOCAL);
                response.setUri(localFilePath);
                response.setDescriptionItem(item);
            } else {
                // Remote mode returns the controller's own response and only adds the item to it.
                response = downloadController.queryContent(queryParameters);
                response.setDescriptionItem(item);
            }
        } catch (ModelException e) {
            error = e;
        }
        return response;
    }

    public final long getElapsedTime() {
        // Milliseconds since onPreExecute, or 0 before it has run.
        return startTime > 0 ? (System.currentTimeMillis() - startTime) : 0;
    }

    public final void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
