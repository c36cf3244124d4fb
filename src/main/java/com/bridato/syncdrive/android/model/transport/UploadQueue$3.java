/*
 * Rebuilds a persisted upload status from records read out of queue progress storage. process
 * sorts each record by type into a header, a status blob or a list of chunk reference blobs, and
 * always returns true. finish decodes the status through UploadQueue.access$4600 and replays every
 * chunk reference into its token map. getResult stays null unless header, status and at least one
 * chunk reference were read and the decoded status has a token map.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.impl.RemoteFileManagerImpl$UploadStatus;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback$ChunkRef;
import com.bridato.syncdrive.android.model.transport.queueprogress.QueueProgressStorage$DataProcessor;

import java.io.IOException;
import java.util.ArrayList;

class UploadQueue$3 implements QueueProgressStorage$DataProcessor {
    /**
     * Only checked for presence in finish; these bytes are never decoded here.
     */
    private byte[] headerBytes;
    /**
     * Filled by process in read order and emptied by finish as each entry is restored.
     */
    private ArrayList<byte[]> chunkRefBytes;
    private RemoteFileManagerImpl$UploadStatus uploadStatus;
    private byte[] statusBytes;
    final UploadQueue uploadQueue;

    UploadQueue$3(final UploadQueue queue) {
        this.uploadQueue = queue;
        this.uploadStatus = null;
        this.headerBytes = null;
        this.statusBytes = null;
        this.chunkRefBytes = new ArrayList<byte[]>();
    }

    @Override
    public final Object getResult() {
        return this.uploadStatus;
    }

    @Override
    public final void start() {
    }

    @Override
    public final boolean process(final int dataType, final int dataId, final byte[] data) {
        // Types other than 1, 2 and 100 are dropped; a later record of type 1 or 2 replaces the
        // earlier one.
        switch (dataType) {
            case 1:
                this.headerBytes = data;
                break;
            case 2:
                this.statusBytes = data;
                break;
            case 100:
                this.chunkRefBytes.add(data);
                break;
        }
        return true;
    }

    @Override
    public final void finish() {
        // A status without any chunk reference is treated as nothing to resume and leaves the
        // result null.
        if (this.headerBytes != null && this.statusBytes != null && this.chunkRefBytes.size() > 0) {
            try {
                final RemoteFileManagerImpl$UploadStatus uploadStatus = (RemoteFileManagerImpl$UploadStatus)UploadQueue.access$4600(this.uploadQueue, this.statusBytes);
                if (uploadStatus.getTokens() != null) {
                    final int numOfChunks = uploadStatus.getNumOfChunks();
                    // chunkStatus gets one slot per chunk; with zero chunks it stays null and no
                    // chunk states are written to the status.
                    final boolean hasChunks = numOfChunks > 0;
                    int[] chunkStatus;
                    if (hasChunks) {
                        chunkStatus = new int[numOfChunks];
                    }
                    else {
                        chunkStatus = null;
                    }
                    final int size = this.chunkRefBytes.size();
                    this.uploadQueue.log.debug("transport.UploadQueue", "getPersistedStatusInProgress: chunkRefCount=%d", size);
                    // Restores each persisted chunk token into the status, newest first.
                    for (int i = size - 1; i >= 0; --i) {
                        // Walking from the end lets remove(i) run inside the loop without shifting
                        // entries still to visit; for a repeated index the last put wins, which is
                        // the earliest stored reference.
                        final TransportCallback$ChunkRef chunkRef = (TransportCallback$ChunkRef)UploadQueue.access$4600(this.uploadQueue, this.chunkRefBytes.get(i));
                        final int index = chunkRef.getIndex();
                        final String token = chunkRef.getToken();
                        uploadStatus.getTokens().put(index, token);
                        this.chunkRefBytes.remove(i);
                        if (chunkStatus != null) {
                            // Each restored chunk's slot is set to 3; slots with no stored
                            // reference keep 0.
                            chunkStatus[index] = 3;
                        }
                        this.uploadQueue.log.debug("transport.UploadQueue", "getPersistedStatusInProgress restored chunk %d=%s", index, token);
                    }
                    if (chunkStatus != null) {
                        uploadStatus.setChunkStatus(chunkStatus);
                    }
                    // Set only after every chunk is restored, so an IOException part way through
                    // leaves the result null.
                    this.uploadStatus = uploadStatus;
                }
                else {
                    this.uploadQueue.log.debug("transport.UploadQueue", "Could not load UploadStatus, getTokens() is null");
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.uploadQueue.log.debug("transport.UploadQueue", "Could not convert item in progress byte[] data to object");
            }
        }
    }
}
