/*
 * Listener invoked once per threshold of bytes written through ProgressStreamWriter.
 */
package com.minonia.p2p.helpers;

public interface ProgressStreamWriter$Callback {
    void onProgress();
}
