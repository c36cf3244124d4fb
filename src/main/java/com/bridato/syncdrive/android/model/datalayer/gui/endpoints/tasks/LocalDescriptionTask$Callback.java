/*
 * Adapts the list callback so subclasses receive one boolean. A result counts as true only when it
 * is Boolean.TRUE, and a failure is logged at debug level before false is reported.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.util.Log;

/**
 * Reduces a LocalDescriptionTask's result to whether the device holds items of the type; an error
 * counts as none.
 */
public abstract class LocalDescriptionTask$Callback extends AbstractListGuiCallback<Object> {

    private final Log log;

    protected LocalDescriptionTask$Callback(Log log) {
        super(log);
        this.log = log;
    }

    public abstract void onTaskCompleted(boolean hasLocalItems);

    @Override
    public void onResult(Object result) {
        // Boolean.TRUE.equals turns a null or non-Boolean result into false instead of throwing.
        onTaskCompleted(Boolean.TRUE.equals(result));
    }

    @Override
    public void onError(Exception e) {
        log.debug("LocalDescriptionTask", "local check failed: %s", e);
        onTaskCompleted(false);
    }
}
