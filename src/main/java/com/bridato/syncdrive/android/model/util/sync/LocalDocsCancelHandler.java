/*
 * Exposes the owning SyncServiceChecker's cancelled flag to the LocalFileBrowser that getLocalDocs
 * creates, so its document scan can see a cancellation.
 */
package com.bridato.syncdrive.android.model.util.sync;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;

class LocalDocsCancelHandler implements CancelHandler {

    final SyncServiceChecker checker;

    LocalDocsCancelHandler(SyncServiceChecker checker) {
        this.checker = checker;
    }

    @Override
    public final boolean isCancelled() {
        return checker.cancelled;
    }
}
