/*
 * Factory contract for per-item download actions; every item of one batch receives the same
 * requestId.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

/**
 * Builds the download action of one item of a download batch; requestId names the batch.
 */
public interface DownloadFileActionFactory {
    DownloadFileAction create(long requestId);
}
