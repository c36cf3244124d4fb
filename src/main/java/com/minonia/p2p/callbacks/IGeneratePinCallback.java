/*
 * PIN generation callback: reports success, or else the inherited unauthorized or error outcome.
 */
package com.minonia.p2p.callbacks;

public interface IGeneratePinCallback extends IClientRequestCallback {
    void onPinGenerated();
}
