/*
 * Logs the tap and cancels the file action of its NotificationHandler; handler must be assigned
 * before the first click.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    NotificationHandler handler;

    @Override
    public void onClick(View v) {
        handler.log.debug("gui.dialogs.fileactions.handlers.NotificationHandler", "onClick(Cancel)");
        handler.fileAction.cancel();
    }
}
