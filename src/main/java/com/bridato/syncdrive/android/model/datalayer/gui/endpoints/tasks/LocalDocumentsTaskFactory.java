/*
 * Contract for building a LocalDocumentsTask whose Boolean result goes to the given list callback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;

/**
 * Creates the tasks that look for documents on the device.
 */
public interface LocalDocumentsTaskFactory {

    LocalDocumentsTask create(ListGuiCallback<Boolean> callback);
}
