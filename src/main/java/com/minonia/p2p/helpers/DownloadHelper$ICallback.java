/*
 * Two-outcome listener that reports a download's success or failure without details.
 */
package com.minonia.p2p.helpers;

public interface DownloadHelper$ICallback {
    void onError();

    void onSuccess();
}
