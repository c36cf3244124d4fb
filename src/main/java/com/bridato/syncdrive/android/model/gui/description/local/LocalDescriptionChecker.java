/*
 * Answers two questions about a local path by delegating to SyncServiceChecker, passing false each
 * time and returning the result unchanged. LocalContentsInfo carries, for one content type, both
 * totals and the figures not yet backed up.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import com.bridato.syncdrive.android.model.util.sync.SyncServiceChecker;

import javax.inject.Inject;

public class LocalDescriptionChecker {

    /**
     * What the device holds of one content type: in total, and not yet backed up. getCount and
     * getSize give the part not yet backed up.
     */
    public static class LocalContentsInfo {
        private final String typeOfItem;
        /**
         * totalCount and totalSize are written only through their setters and read only by
         * toString; the getters return the not-backed-up figures.
         */
        private int totalCount;
        private long totalSize;
        private int unsyncedCount;
        private long unsyncedSize;

        public LocalContentsInfo(String typeOfItem) {
            this.typeOfItem = typeOfItem;
        }

        public final void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }

        public final void setTotalSize(long totalSize) {
            this.totalSize = totalSize;
        }

        public final void setUnsyncedCount(int unsyncedCount) {
            this.unsyncedCount = unsyncedCount;
        }

        public final void setUnsyncedSize(long unsyncedSize) {
            this.unsyncedSize = unsyncedSize;
        }

        public final int getCount() {
            return unsyncedCount;
        }

        public final long getSize() {
            return unsyncedSize;
        }

        @Override
        public String toString() {
            // Puts totals and not-backed-up figures on one line for logging.
            return "LocalContentsInfo{" + typeOfItem + ": total " + totalCount + " items, " + totalSize
                    + " bytes; not backed up " + unsyncedCount + " items, " + unsyncedSize + " bytes}";
        }
    }

    private final SyncServiceChecker syncServiceChecker;

    @Inject
    public LocalDescriptionChecker(SyncServiceChecker syncServiceChecker) {
        this.syncServiceChecker = syncServiceChecker;
    }

    public final LocalContentsInfo getContentsInfo(String localPath) {
        return syncServiceChecker.getLocalContentsInfo(localPath, false);
    }

    public final boolean isInSync(String localPath) {
        return syncServiceChecker.hasContent(localPath, false);
    }
}
