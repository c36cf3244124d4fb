/*
 * No-argument factory; the implementation alone decides how the handler is configured.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

/**
 * Builds the notification that shows the progress of a messages restore.
 */
public interface MmNotificationHandlerFactory {
    MmNotificationHandler create();
}
