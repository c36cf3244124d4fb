/*
 * Contract for building a RestoreNotificationTask whose Boolean result goes to the given callback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;

/**
 * Creates the tasks that check whether the cloud holds content to restore.
 */
public interface RestoreNotificationTaskFactory {

    RestoreNotificationTask createRestoreNotificationTask(GuiCallback<Boolean> callback);
}
