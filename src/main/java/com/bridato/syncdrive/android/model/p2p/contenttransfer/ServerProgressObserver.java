/*
 * Callbacks through which a server-side transfer reports started, progress with a Status,
 * complete, cancelled, user finished and connection lost.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer;

import com.minonia.p2p.containers.Status;

public interface ServerProgressObserver {
    void onServerStarted();
    void onServerProgress(Status status);
    void onServerComplete();
    void onServerCancelled();
    void onServerUserFinished();
    void onServerConnectionLost();

}
