/*
 * Builds an AsyncTask worker and starts it later, doing both steps by posting Runnables to the
 * given Handler's thread. The constructor posts the worker creation and execute posts the start. A
 * Handler runs posted messages in order, so creation runs before a start posted later to the same
 * Handler.
 */
package com.bridato.syncdrive.android.model.util;

import android.app.Activity;
import android.os.Handler;

public class AsyncTaskWrapper {

    final Log log;
    private final Activity activity;

    final Runnable backgroundTask;
    final Runnable postExecuteTask;
    /**
     * Null until the posted creation task runs; written from the handler thread.
     */
    AsyncTaskWrapper$AsyncTaskWorker worker;
    private final Handler handler;

    public AsyncTaskWrapper(Log log, Handler h, Runnable backgroundTask,
            Runnable postExecuteTask) {
        this(log, null, h, backgroundTask, postExecuteTask);
    }

    private AsyncTaskWrapper(Log log, Activity activity, Handler h, Runnable backgroundTask,
            Runnable postExecuteTask) {
        this.log = log;
        this.activity = null;
        this.handler = h;
        this.backgroundTask = backgroundTask;
        this.postExecuteTask = postExecuteTask;

        // the worker is created on the UI thread
        final Runnable createWorkerTask = new AsyncTaskWrapper$1(this);

        if (this.activity != null) {
            this.activity.runOnUiThread(createWorkerTask);
        } else if (handler != null) {
            // With a null handler nothing is posted, so no worker is ever created.
            handler.post(createWorkerTask);
        }
    }

    public final void execute() {
        final Runnable executeTask = new AsyncTaskWrapper$2(this);

        if (activity != null) {
            activity.runOnUiThread(executeTask);
        } else if (handler != null) {
            handler.post(executeTask);
        }
    }

}
