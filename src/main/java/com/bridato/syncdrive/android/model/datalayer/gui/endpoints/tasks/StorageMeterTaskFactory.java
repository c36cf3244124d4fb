/*
 * Contract for building a StorageMeterTask that delivers a Usage to the given callback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.Usage;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;

/**
 * Creates the tasks that fetch the storage usage.
 */
public interface StorageMeterTaskFactory {

    StorageMeterTask createStorageMeterTask(GuiCallback<Usage> callback);
}
