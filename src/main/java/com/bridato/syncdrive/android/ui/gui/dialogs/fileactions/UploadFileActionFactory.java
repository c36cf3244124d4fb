/*
 * Three ways to obtain an upload action: bound to an activity, or bound to a plain context with
 * either a notification flag and a vault-check flag, or a single silent flag.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.content.Context;

/**
 * Builds upload actions: for a screen, where the user sees the progress, or for a background
 * upload (the app itself), optionally with a notification and with a check of the vault sync
 * state of each item.
 */
public interface UploadFileActionFactory {

    UploadFileAction create(Activity activity);

    UploadFileAction create(Context context, boolean showNotification, boolean checkVaultItem);

    UploadFileAction createUploadFileAction(Context context, boolean isSilent);
}
