package com.minonia.p2p.callbacks;

import com.minonia.p2p.common.P2PException;

/**
 * Package-private base: every public request callback inherits one success and one error outcome
 * from here.
 */
interface IClientRequestCallback {
	void onSuccess();
	void onError(final P2PException exception);
}
