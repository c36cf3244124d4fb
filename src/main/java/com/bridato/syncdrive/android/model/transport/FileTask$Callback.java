/*
 * Extends the GUI callback with transfer events from a file task, so one listener follows both a
 * transfer's result and its progress.
 */
package com.bridato.syncdrive.android.model.transport;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.TransportCallback$ChunkRef;

/**
 * Told what a file task's transfer does: its progress, each finished chunk, an aborted HTTP
 * request, and (uploads over mobile data) the bytes sent.
 */
public interface FileTask$Callback<T> extends GuiCallback<T> {

    void onProgressChange(RemoteFileManager.Status status);

    void onChunkStep(TransportCallback$ChunkRef chunkRef);

    void onHttpRequestAbort();

    /**
     * The count is an int, so a single call reports less than 2 GiB.
     */
    void addMobileUpload(int bytes);
}
