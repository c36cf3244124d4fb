/*
 * Base GuiCallback that keeps the running AsyncTask for cancellation and a Context for subclasses.
 * onError returns false and onResult does nothing by default. Cancellation state is read from the
 * task, so it stays false until setTask is called.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import android.content.Context;

import com.bridato.syncdrive.android.model.util.AsyncTask;

public abstract class AbstractGuiCallback<T> implements GuiCallback<T> {

    Context context;
    
    protected boolean cancelled = false;

    private AsyncTask mTask;

    @Override
    public boolean onError(Exception e) {
        return false;
    }

    @Override
    public void onResult(Object result) {

    }

    @Override
    public final void setTask(AsyncTask task) {
        this.mTask = task;
    }

    @Override
    public void cancel() {
        if (mTask != null) {
            mTask.cancel(false);
        }
    }

    @Override
    public final boolean isCancelled() {
        // True only when a task has been set and that task reports cancelled.
        return mTask != null && mTask.isCancelled();
    }
    
    public final void setContext(Context ctx) {
        this.context = ctx;
    }

    public final Context getContext() {
        return this.context;
    }
}
