/*
 * Message callback: streams go to onMessagesReceived and the end goes to onMessagesComplete.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;

public interface IGetMessagesCallback extends IClientRequestCallback {
    void onMessagesReceived(InputStream stream);
    void onMessagesComplete();
}
