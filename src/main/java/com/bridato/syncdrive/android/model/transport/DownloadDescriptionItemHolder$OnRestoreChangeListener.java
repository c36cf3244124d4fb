/*
 * Two callbacks mark the start and end of a restore; the interface itself carries no state.
 */
package com.bridato.syncdrive.android.model.transport;

/**
 * Told when a restore (downloading the user's content back to the device) starts and ends.
 */
public interface DownloadDescriptionItemHolder$OnRestoreChangeListener {

    void onRestoreStarted();

    void onRestoreFinished();
}
