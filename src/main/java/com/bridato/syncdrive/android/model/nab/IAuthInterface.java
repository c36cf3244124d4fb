/*
 * A callback interface with one method for a successful token request and one for a failed one.
 */
package com.bridato.syncdrive.android.model.nab;

/**
 * Told the outcome of a token request made through SyncManager.getAppTokens.
 */
public interface IAuthInterface {

    void success();

    /**
     * @param errorCode the NAB error code; 37 means the login screen was opened for credentials
     */
    void failure(int errorCode);
}
