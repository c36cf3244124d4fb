/*
 * Relays item chunk download failures, whether unauthorized or an error, to the owning
 * DownloadHelper's callback as a plain onError.
 */
package com.minonia.p2p.helpers;

import com.minonia.p2p.callbacks.IGetItemChunkedCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Item;

class DownloadHelper$1 implements IGetItemChunkedCallback {
    Item item;
    DownloadHelper downloadHelper;

    @Override
    public final void onUnauthorized() {
        this.downloadHelper.callback.onError();
    }

    @Override
    public final void onError(P2PException p2PException) {
        // The exception itself is dropped here.
        this.downloadHelper.callback.onError();
    }
}
