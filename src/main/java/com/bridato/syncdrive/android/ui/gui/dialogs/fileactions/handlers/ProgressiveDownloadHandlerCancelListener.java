/*
 * Cancels the progressive download when its dialog is cancelled, reaching the action through the
 * handler's package-visible downloadAction field.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.content.DialogInterface;

class ProgressiveDownloadHandlerCancelListener implements DialogInterface.OnCancelListener {

    ProgressiveDownloadHandler handler;

    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        handler.downloadAction.cancel();
    }
}
