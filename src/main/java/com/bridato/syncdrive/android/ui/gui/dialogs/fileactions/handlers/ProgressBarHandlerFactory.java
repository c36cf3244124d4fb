/*
 * Pairs a progress-bar handler with both the activity that displays the dialog and the download
 * action whose progress it reflects.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.app.Activity;

import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileAction;

/**
 * Builds the handler that shows a download's progress in a progress bar dialog.
 */
public interface ProgressBarHandlerFactory {
    ProgressBarHandler create(Activity activity, DownloadFileAction downloadAction);
}
