/*
 * Item request callback that passes the received item as an input stream.
 */
package com.minonia.p2p.callbacks;

import java.io.InputStream;

public interface IGetItemCallback extends IClientRequestCallback {
	void onItemReceived(InputStream stream);
}
