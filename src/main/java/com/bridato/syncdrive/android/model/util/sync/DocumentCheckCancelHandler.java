package com.bridato.syncdrive.android.model.util.sync;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;

// Reports the checker's cancel flag to the file browser while checking for documents
class DocumentCheckCancelHandler implements CancelHandler {

    /**
     * Read on every isCancelled call, so a cancel set later on the checker is seen mid-scan.
     */
    final SyncServiceChecker checker;

    DocumentCheckCancelHandler(SyncServiceChecker checker) {
        this.checker = checker;
    }

    @Override
    public final boolean isCancelled() {
        return checker.cancelled;
    }
}
