/*
 * Adapts AsyncTaskWrapper's two Runnables to the AsyncTask hooks. doInBackground runs the
 * background task and returns null, and onPostExecute runs the post-execute task. A null Runnable
 * makes its hook do nothing.
 */
package com.bridato.syncdrive.android.model.util;

class AsyncTaskWrapper$AsyncTaskWorker extends AsyncTask {
    final AsyncTaskWrapper wrapper;

    public AsyncTaskWrapper$AsyncTaskWorker(AsyncTaskWrapper wrapper, Log log) {
        super(log);
        this.wrapper = wrapper;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        if (this.wrapper.backgroundTask != null) {
            this.wrapper.backgroundTask.run();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (this.wrapper.postExecuteTask != null) {
            this.wrapper.postExecuteTask.run();
        }
    }
}
