/*
 * Turns the Boolean outcome into a string for subclasses and answers every error by calling
 * onTaskCompleted with null.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;

/**
 * Told once the restore check is done, whatever it found: "true" or "false", or null when the
 * check failed.
 */
public abstract class RestoreNotificationTaskFactory$Callback extends AbstractGuiCallback<Boolean> {

    public abstract void onTaskCompleted(String resultStatus);

    @Override
    public void onSuccess(Boolean result) {
        // String.valueOf on a null Boolean gives the text "null", which is distinct from the null
        // reference passed on error.
        onTaskCompleted(String.valueOf(result));
    }

    @Override
    public boolean onError(Exception e) {
        onTaskCompleted(null);
        return true;
    }
}
