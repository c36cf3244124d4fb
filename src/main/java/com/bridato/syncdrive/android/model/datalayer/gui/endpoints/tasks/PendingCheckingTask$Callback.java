/*
 * Converts the Boolean result into a plain boolean for subclasses. Failures are logged at debug
 * level and then reported as false.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.util.Log;

/**
 * Tells whether media wait for backup; an error counts as nothing pending.
 */
public abstract class PendingCheckingTask$Callback extends AbstractListGuiCallback<Boolean> {

    private final Log log;

    protected PendingCheckingTask$Callback(Log log) {
        super(log);
        this.log = log;
    }

    public abstract void onTaskCompleted(boolean hasPending);

    @Override
    public void onResult(Boolean result) {
        // A null result becomes false rather than throwing on unboxing.
        onTaskCompleted(Boolean.TRUE.equals(result));
    }

    @Override
    public void onError(Exception e) {
        log.debug("PendingCheckingTask", "pending check failed: %s", e);
        onTaskCompleted(false);
    }
}
