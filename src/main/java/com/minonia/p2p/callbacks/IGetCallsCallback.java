/*
 * Calls request callback with only the inherited unauthorized and error outcomes.
 */
package com.minonia.p2p.callbacks;

public interface IGetCallsCallback extends IClientRequestCallback {
}
