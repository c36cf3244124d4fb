/*
 * Contact cards callback that hands the received cards over as an input stream.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;

public interface IGetContactsCardsCallback extends IClientRequestCallback {
    void onCardsReceived(InputStream stream);
}
