/*
 * Generic request callback that reports completion or the inherited unauthorized and error
 * outcomes.
 */
package com.minonia.p2p.callbacks;

public interface IRequestCallback extends IClientRequestCallback {
    void onRequestComplete();
}
