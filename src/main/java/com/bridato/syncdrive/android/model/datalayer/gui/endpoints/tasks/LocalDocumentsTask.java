/*
 * Runs a documents check through LocalDocumentsHandler and reports a Boolean to a ListGuiCallback.
 * doInBackground delegates to checkDocuments, which either reuses the handler's last result or
 * asks it to refresh, and keeps any thrown exception in a field. onPostExecute then sends a
 * non-null result to onResult, and a null one to onError with that stored exception.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

public class LocalDocumentsTask extends AsyncTask<Object, Object, Boolean> {
    /**
     * May be null; onPostExecute then only logs a warning and drops the result.
     */
    private ListGuiCallback<Boolean> callback;
    private final LocalDocumentsHandler handler;
    private Exception exception;

    public LocalDocumentsTask(Log log, LocalDocumentsHandler handler, ListGuiCallback<Boolean> callback) {
        super(log);
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        return checkDocuments();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            if (result != null) {
                callback.onResult(result);
            } else {
                callback.onError(exception);
            }
        } else {
            mLog.warning("LocalDocumentsTask", "callback is null");
        }
    }

    private Boolean checkDocuments() {
        Boolean res = null;
        try {
            // The cached last result is reused only when the handler reports both observed and
            // checking; every other combination triggers a fresh refresh call.
            if (handler.isObserved() && handler.isChecking()) {
                mLog.debug("LocalDocumentsTask", "return last result");
                res = handler.getLastResult();
            } else {
                mLog.debug("LocalDocumentsTask", "checking...");
                res = handler.refresh();
            }
        } catch (Exception e) {
            exception = e;
            res = null;
        }
        return res;
    }
}
