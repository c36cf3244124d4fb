package com.bridato.syncdrive.android.model.p2p.contenttransfer;

import com.minonia.p2p.containers.Status;

/**
 * Callbacks reporting transfer state from the server side.
 */
public interface ServerProgressObserver {
    void onStart();
    void onStatus(Status status);
    void onComplete();
    void onCancel();
    void onPause();
    void onError();

}
