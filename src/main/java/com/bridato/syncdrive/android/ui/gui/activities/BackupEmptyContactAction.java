/*
 * Reuses the contacts backup dialog, then shows a detail line about having no contacts and hides
 * the OK button. That leaves only the checkbox and cancel.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.View;

import com.bridato.syncdrive.android.ui.R;

/**
 * The contacts backup action when the device has no contacts: the backup can be turned on for
 * contacts to come, there is nothing to back up now.
 */
public class BackupEmptyContactAction extends BackupContactAction {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views below exist only when the superclass finished onCreate without exiting.
        if (getExited()) {
            return;
        }
        backupActionView.getDetailView().setText(R.string.backup_action_no_contacts);
        backupActionView.getDetailView().setVisibility(View.VISIBLE);
        findViewById(R.id.dialog_button_positive).setVisibility(View.GONE);
    }
}
