package com.minonia.p2p.callbacks;

/**
 * Callback of the PIN check: authenticated or failed, besides the unauthorized and error outcomes.
 */
public interface IAuthCallback extends IClientRequestCallback {
	void onAuthenticated();
	void onAuthFailed();
}
