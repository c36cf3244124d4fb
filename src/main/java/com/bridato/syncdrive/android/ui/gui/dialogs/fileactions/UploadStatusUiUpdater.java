/*
 * Builds localized upload progress and summary strings from UploadQueue counters. It also holds
 * one selected-items container and a cancel flag for every caller of this singleton. The two text
 * methods are synchronized on this instance; the cancel flag and listener are used without that
 * lock.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.content.Context;
import android.content.res.Resources;

import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.OnUploadDownloadFinished;
import com.bridato.syncdrive.android.model.util.SelectedItemsContainer;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UploadStatusUiUpdater {
    private final SelectedItemsContainer selectedItems = new SelectedItemsContainer();

    private final Log log;

    private final UploadQueue uploadQueue;

    private final Converter converter;

    private OnUploadDownloadFinished finishedListener = null;

    private boolean cancelled = false;

    @Inject
    public UploadStatusUiUpdater(Log log, UploadQueue uploadQueue, Converter converter) {
        this.log = log;
        this.uploadQueue = uploadQueue;
        this.converter = converter;
    }

    /**
     * Uploaded size is capped at the total, so the text never shows more sent than queued. Pending
     * backup items switch to the backup format. The first argument is the completed count plus
     * one: 2 completed of 5 queued gives 3 and 5.
     */
    public final synchronized String getStatusText(Context context) {
        Resources resources = context.getResources();
        String statusText;
        Converter conv;
        long uploadedSizeVal = this.uploadQueue.getUploadedSize();
        long uploadSizeVal = this.uploadQueue.getTotalUploadSize();
        long uploadedSize = uploadedSizeVal;
        if (uploadedSizeVal > uploadSizeVal) {
            uploadedSize = uploadSizeVal;
        }
        if (uploadQueue.hasPendingBackupItems()) {
            statusText = resources.getString(R.string.backup_status_format);
        } else {
            statusText = resources.getString(R.string.upload_status_format);
        }

        String currentCount = String.valueOf(uploadQueue.getCompletedCount() + 1);

        String totalCount = String.valueOf(uploadQueue.getTotalQueuedCount());
        conv = this.converter;
        String uploadedSizeStr = Converter.formatSize(uploadedSize).toString();
        conv = this.converter;
        String uploadSizeStr = Converter.formatSize(uploadSizeVal).toString();
        return String.format(statusText, new Object[]{currentCount, totalCount, uploadedSizeStr, uploadSizeStr});
    }

    /**
     * The queued count fills both the first and second format arguments, followed by the formatted
     * total size.
     */
    public final synchronized String getSummaryText(Context context) {
        String count = String.valueOf(uploadQueue.getTotalQueuedCount());
        return String.format(context.getResources()
                .getString(R.string.upload_summary_format), new Object[]{count, count, Converter.formatSize(uploadQueue.getTotalUploadSize()).toString()});
    }

    /**
     * Does nothing while no finished listener is set.
     */
    public final void notifyFinished() {
        if (finishedListener != null) {
            finishedListener.onUploadDownloadFinished();
        }
    }

    /**
     * Returns the same container on every call, so all users of the singleton share one selection.
     */
    public final SelectedItemsContainer getSelectedItems() {
        return selectedItems;
    }

    /**
     * Only stores the flag after a debug log; no upload is stopped here.
     */
    public final void setCancelled(boolean cancelled) {
        log.debug("gui.dialogs.fileactions.UploadStatusUiUpdater", "setIsCancelled(%b)", Boolean.valueOf(cancelled));
        this.cancelled = cancelled;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }
}
