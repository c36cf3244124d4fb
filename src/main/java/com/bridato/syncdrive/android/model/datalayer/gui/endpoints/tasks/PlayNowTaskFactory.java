/*
 * Contract for building a PlayNowTask for a given reqType; the callback receives an untyped
 * result.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;

/**
 * Creates the tasks that read and change the play-now list.
 */
public interface PlayNowTaskFactory {

    PlayNowTask create(GuiCallback<Object> callback, int reqType);
}
