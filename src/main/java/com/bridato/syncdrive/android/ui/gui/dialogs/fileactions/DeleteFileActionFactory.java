/*
 * Hands callers a delete action bound to the activity that will host it.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

/**
 * Builds a delete action for one activity.
 */
public interface DeleteFileActionFactory {
    DeleteFileAction create(Activity activity);
}
