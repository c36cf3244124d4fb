package com.bridato.syncdrive.android.model.p2p.contenttransfer.mctService;

import android.os.Binder;

/**
 * Holds the service instance for clients bound in the same process.
 */
public class MediaTransferService$MediaTransferServiceLocalBinder extends Binder {
    // Binder returned to clients; holds a reference to the
    // service instance.
    final MediaTransferService service;

    public MediaTransferService$MediaTransferServiceLocalBinder(final MediaTransferService service) {
        super();
        this.service = service;
    }
}
