package com.minonia.p2p.callbacks;

import com.minonia.p2p.common.P2PException;

/**
 * Package-private base: every public request callback inherits the unauthorized and the error
 * outcome from here.
 */
interface IClientRequestCallback {
	void onUnauthorized();
	void onError(final P2PException exception);
}
