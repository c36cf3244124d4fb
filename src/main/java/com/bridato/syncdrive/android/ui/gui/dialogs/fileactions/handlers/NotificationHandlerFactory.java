/*
 * Ties a notification handler to the specific download action it reports on; the action is passed
 * in when the handler is created.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileAction;

/**
 * Builds the notification that shows the progress of a download action.
 */
public interface NotificationHandlerFactory {
    NotificationHandler createProgressHandler(DownloadFileAction downloadFileAction);
}
