package com.bridato.syncdrive.android.model.auth;

/**
 * Callback for when the authentication succeeded or failed.
 */
public interface AuthenticationListener {
    void onAuthenticationSucceeded();

    /**
     * Called when authenticate finishes under the lock with no tokens.
     */
    void onAuthenticationFailed();
}
