/*
 * Device info request callback with only the inherited unauthorized and error outcomes.
 */
package com.minonia.p2p.callbacks;

public interface IGetDeviceInfoCallback extends IClientRequestCallback {
}
