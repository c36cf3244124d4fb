/*
 * One factory method, which yields a SyncUtilsTask for the given Boolean callback and checkConfig
 * flag.
 */
package com.bridato.syncdrive.android.model.util.sync;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;

/**
 * Builds the task that checks the config and the sign-in before a backup.
 */
public interface SyncUtilsTaskFactory {
    SyncUtilsTask createTask(AbstractGuiCallback<Boolean> callback, boolean checkConfig);
}
