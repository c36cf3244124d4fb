/*
 * A dialog click listener that dismisses its dialog on any button press, since which is never
 * checked.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.DialogInterface;

/**
 * OK button of the contacts popup: closes it.
 */
class ContactsPopupListener implements DialogInterface.OnClickListener {
    final NabUiUtils owner;

    ContactsPopupListener(NabUiUtils nabUiUtils) {
        this.owner = nabUiUtils;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
