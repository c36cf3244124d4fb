/*
 * Base background task bound to a FileTask owner. Before running, it stamps the owner's start
 * time, resets the chunk display and registers itself with the owner's callback. Afterwards it
 * reports either the result or the stored error. When it ends or is cancelled, release clears the
 * owner's task and callback so a new download can start.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback$ChunkRef;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

/**
 * File task AsyncTask which releases the owner's task and callback when it ends.
 */
abstract class FileTask$Task extends AsyncTask {
    final FileTask owner;
    protected ModelException error = null;

    protected FileTask$Task(FileTask fileTask, Log log) {
        super(log);
        owner = fileTask;
    }

    @Override
    protected void onPreExecute() {
        // owner.callback must already be set here, as download does before calling execute.
        owner.startTime = System.currentTimeMillis();
        mLog.debug("transport.FileTask.Task", "onPreExecute()");
        owner.callback.onChunkStep((TransportCallback$ChunkRef) null);
        super.onPreExecute();
        owner.callback.setTask(this);
    }

    @Override
    protected void onPostExecute(Object result) {
        try {
            if (result != null) {
                mLog.debug("transport.FileTask.Task",
                        "onPostExecute(): success");
                owner.callback.onSuccess(result);
            } else {
                mLog.debug("transport.FileTask.Task",
                        "onPostExecute(): error");
                owner.callback.onError(error);
            }
            owner.callback.onChunkStep((TransportCallback$ChunkRef) null);
        } catch (Exception e) {
            mLog.debug("transport.FileTask.Task",
                    "onPostExecute(): %s", e, new Object[0]);
            e.printStackTrace();
        } finally {
            release();
        }
    }

    @Override
    protected void onCancelled() {
        mLog.debug("transport.FileTask.Task", "> onCancelled()");

        try {
            // release runs even if the base cancellation throws.
            super.onCancelled();
        } finally {
            release();
        }

        mLog.debug("transport.FileTask.Task", "< onCancelled()");
    }

    /**
     * release resources
     */
    protected final void release() {
        mLog.debug("transport.FileTask.Task", "release()");
        owner.asyncTask = null;
        owner.callback = null;
    }
}
