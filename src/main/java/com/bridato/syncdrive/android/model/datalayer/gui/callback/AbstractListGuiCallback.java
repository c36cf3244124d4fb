/*
 * Base list callback that keeps cancellation in its own volatile flag instead of asking a task, so
 * isCancelled reports a cancel() even when no task was ever set. cancel sets the flag first and
 * then cancels each task that is present. clearCancelled resets the flag so the same callback can
 * be reused.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import android.content.Context;

import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

public abstract class AbstractListGuiCallback<T> implements
        ListGuiCallback<T> {

    /**
     * Volatile so that a cancel made on one thread is seen by work checking isCancelled on
     * another.
     */
    private volatile boolean cancelled = false;
    
    private AsyncTask<?, ?, ?> firstTask;
    
    private AsyncTask<?, ?, ?> secondTask;

    private final Log log;
    
    protected boolean finished = false;
    
    Context context;
    
    protected AbstractListGuiCallback(Log log) {
        this.log = log;
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public final void setTask(AsyncTask<?, ?, ?> task) {
        // Fills only firstTask; calling it again replaces the earlier task without cancelling it.
        this.firstTask = task;
    }

    @Override
    public final void cancel() {
        log.debug("AbstractListGuiCallback", "cancel.called, mTaskFirst: %s, mTaskSecond: %s", firstTask, secondTask);
        cancelled = true;
        if (firstTask != null) {
            firstTask.cancel(false);
        }
        if (secondTask != null) {
            secondTask.cancel(false);
        }
    }

    /**
     * Resets only the flag; tasks that were already cancelled stay cancelled.
     */
    public final void clearCancelled() {
        cancelled = false;
    }
    
    @Override
    public final boolean isCancelled() {
        return cancelled;
    }
    
    public final void setContext(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

}
