package com.minonia.p2p.callbacks;

/**
 * Callback for a request that can ask for authentication, adding auth-required and auth-failed
 * signals to the success and error pair.
 */
public interface IAuthCallback extends IClientRequestCallback {
	void onAuthRequired();
	void onAuthFailed();
}
