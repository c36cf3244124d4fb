/*
 * Gives callers a scan task bound to their callback without them having to supply its
 * dependencies.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;

/**
 * Creates the tasks that scan the cloud's media for the restore screen.
 */
public interface AllMediaScanTaskFactory {

    AllMediaScanTask create(GuiCallback callback);
}
