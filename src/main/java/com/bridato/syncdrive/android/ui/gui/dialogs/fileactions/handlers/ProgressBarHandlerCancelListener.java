/*
 * Cancels the handler's download when the dialog is cancelled; handler must be set before any
 * cancel arrives.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.content.DialogInterface;

class ProgressBarHandlerCancelListener implements DialogInterface.OnCancelListener {

    ProgressBarHandler handler;

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        handler.downloadAction.cancel();
    }
}
