package com.bridato.syncdrive.android.model.gui.description.local;

import com.bridato.syncdrive.android.model.util.sync.SyncServiceChecker;

import javax.inject.Inject;

/**
 * Thin wrapper delegating local-path checks to SyncServiceChecker.
 */
public class LocalDescriptionChecker {

    private final SyncServiceChecker syncServiceChecker;

    @Inject
    public LocalDescriptionChecker(SyncServiceChecker syncServiceChecker) {
        this.syncServiceChecker = syncServiceChecker;
    }

    public final LocalContentsInfo getContentsInfo(String localPath) {
        // The false flag is passed through unchanged in both queries.
        return syncServiceChecker.getLocalContentsInfo(localPath, false);
    }

    public final boolean isInSync(String localPath) {
        return syncServiceChecker.hasContent(localPath, false);
    }
}
