/*
 * Message sending callback with a sent notice, plus the inherited unauthorized and error outcomes.
 */
package com.minonia.p2p.callbacks;

public interface IMessageCallback extends IClientRequestCallback {
    void onMessageSent();
}
