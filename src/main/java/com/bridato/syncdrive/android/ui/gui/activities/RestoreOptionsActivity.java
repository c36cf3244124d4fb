package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * The restore screen opened from the backup options notification of the contacts: the same
 * scan and choice of the categories to restore.
 */
public class RestoreOptionsActivity extends RestoreActivity {
}
