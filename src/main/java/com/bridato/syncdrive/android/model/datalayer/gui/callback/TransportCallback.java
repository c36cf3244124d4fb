/*
 * Listener for a running transfer that receives the current rate in KB per second, each chunk
 * reference, RemoteFileManager status changes and an abort signal. Every method returns void, so
 * the listener cannot refuse or alter the transfer through its return values.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager.Status;

public interface TransportCallback {
    
    public void onProgress(int kbsPerSecond);
    
    public void onChunk(TransportCallback$ChunkRef chunk);
    
    public void onStatus(Status status);
    
    public void onAbort();
}
