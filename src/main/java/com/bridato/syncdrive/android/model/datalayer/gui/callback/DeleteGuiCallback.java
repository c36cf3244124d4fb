/*
 * Abstract callback for a finished delete: onDeleted gets the deleted path, and
 * onDeletedWithExtras gets the path together with the result Bundle.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import android.os.Bundle;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

/**
 * Callback of a single delete that also wants the task's result bundle (the names and hash codes
 * of what was deleted).
 */
public abstract class DeleteGuiCallback extends AbstractGuiCallback {

    public abstract void onDeleted(Path path);

    public abstract void onDeletedWithExtras(Path path, Bundle extras);
}
