/*
 * Routes the result of fetching one item into a SingleDownloadHelper: a received stream is copied
 * by readStream and its result stored in success, while an error or an unauthorized reply stores
 * an exception in error and sets failed.
 */
package com.minonia.p2p.helpers.downloads;

import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.callbacks.ISingleDownloadCallback;
import com.minonia.p2p.common.P2PAuthException;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Item;

import java.io.InputStream;

/*  We save transfer into output file */
class SingleDownloadHelper$1 implements IGetItemCallback {
    /**
     * Must be set before any callback fires, since every handler writes through it.
     */
    SingleDownloadHelper helper;

    @Override
    public final void onItemReceived(InputStream stream) {
        helper.success = helper.readStream(stream);
    }

    @Override
    public final void onError(P2PException error) {
        this.helper.error = error;
        ISingleDownloadCallback callback = this.helper.callback;
        Item item = this.helper.item;
        this.helper.failed = true;
    }

    @Override
    public final void onUnauthorized() {
        // An unauthorized reply becomes a P2PAuthException, so callers read every failure from the
        // same error field.
        helper.error = new P2PAuthException();
        helper.failed = true;
    }

}
