/*
 * Reads back the item that was being uploaded from queue progress storage. process keeps the type
 * 1 record as item bytes and the type 2 record as state bytes. On the first type 100 record it
 * sets the marker and returns false. finish decodes the item through UploadQueue.access$4600 only
 * when all three were seen, so getResult returns null for any incomplete set of records.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.transport.queueprogress.QueueProgressStorage$DataProcessor;

import java.io.IOException;

class UploadQueue$4 implements QueueProgressStorage$DataProcessor {
    private byte[] itemBytes;
    private DescriptionItem item;
    private byte[] stateBytes;
    /**
     * Set only by a type 100 record; without it finish leaves the result null.
     */
    private boolean hasItemMarker;
    final UploadQueue uploadQueue;

    UploadQueue$4(final UploadQueue queue) {
        this.uploadQueue = queue;
        this.item = null;
        this.itemBytes = null;
        this.stateBytes = null;
        this.hasItemMarker = false;
    }

    @Override
    public final Object getResult() {
        this.uploadQueue.log.debug("transport.UploadQueue", "getPersistedItemInProgress: processor getResult returns %s", this.item);
        return this.item;
    }

    @Override
    public final void start() {
        this.uploadQueue.log.debug("transport.UploadQueue", "getPersistedItemInProgress: processor onStart");
    }

    @Override
    public final boolean process(final int dataType, final int dataId, final byte[] data) {
        // Records of other types are skipped and reading continues.
        boolean continueReading = true;
        this.uploadQueue.log.debug("transport.UploadQueue", "getPersistedItemInProgress: onProcess(dataType=%d, dataId=%d, data)", dataType, dataId);
        switch (dataType) {
            case 1:
                this.itemBytes = data;
                break;
            case 2:
                // State bytes only need to be present; they are never decoded.
                this.stateBytes = data;
                break;
            case 100:
                // Stops processing once the marker record is reached.
                this.hasItemMarker = true;
                continueReading = false;
                break;
        }
        return continueReading;
    }

    @Override
    public final void finish() {
        this.uploadQueue.log.debug("transport.UploadQueue", "getPersistedItemInProgress: processor onFinish");
        if (this.itemBytes != null && this.stateBytes != null && this.hasItemMarker) {
            try {
                this.item = (DescriptionItem)UploadQueue.access$4600(this.uploadQueue, this.itemBytes);
                this.uploadQueue.log.debug("transport.UploadQueue", "getPersistedItemInProgress: processor onFinish set result to %s", this.item);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.uploadQueue.log.debug("transport.UploadQueue", "Could not convert item in progress byte[] data to object");
            }
        }
        else {
            this.uploadQueue.log.debug("transport.UploadQueue", "getPersistedItemInProgress: processor onFinish did not set the result, no consistent state found");
        }
    }
}
