/*
 * Background task that stops uploads: it first marks the shared SyncState cancelled, then calls
 * cancelAll on the UploadQueue, and returns true.
 */
package com.bridato.syncdrive.android.model.util;

import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.sync.SyncState;

import javax.inject.Inject;

public class CancelAllUploadTask extends AsyncTask {
    private final UploadQueue uploadQueue;
    private final SyncState syncState;

    @Inject
    public CancelAllUploadTask(final Log log, final UploadQueue uploadQueue, final SyncState syncState) {
        super(log);
        this.uploadQueue = uploadQueue;
        this.syncState = syncState;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Set before cancelling the queue, so anything reading SyncState while the queue is being
        // cancelled already sees the cancellation.
        syncState.setCancelled(true);
        uploadQueue.cancelAll();
        return true;
    }
}
