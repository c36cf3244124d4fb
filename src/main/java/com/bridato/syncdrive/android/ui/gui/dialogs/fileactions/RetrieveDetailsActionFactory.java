/*
 * Single-method factory contract; the returned details action is scoped to the activity given to
 * create.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

/**
 * Builds the action that fetches an item's details, for one activity.
 */
public interface RetrieveDetailsActionFactory {
    RetrieveDetailsAction create(Activity activity);
}
