package com.bridato.syncdrive.android.model.auth;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.SnsAuthToken;

/**
 * Handles the DataLayer authentication flow
 */
public interface AuthenticationManager {
    /**
     * Convenience method, actual work is delegated to #authenticate(forceAuth, allowRetry).
     *
     * @return A set of tokens required for authentication.
     */
    SnsAuthToken getAuthToken() throws ModelException;

    /**
     * Get the user tokens. It can return tokens from a previous login, or it can request the server
     * to authenticate the user either with a contextToken or interactively.
     *
     * @param forceAuthentication
     *            if false cached Long-Lived (Context) and Short-Lived tokens will be used (when
     *            available). Otherwise performs an authentication against the server.
     * @param allowRetry
     *            whether the user should be prompted to retry during failure
     * @return A set of tokens required for authentication.
     */
    SnsAuthToken authenticate(boolean forceAuthentication, boolean allowRetry);

    /**
     * Authenticate again if one of the stored tokens is missing.
     * 
     * @return true if an authentication was performed, false otherwise.
     */
    boolean refreshAuthTokenIfNeeded();

    /**
     * Convenience method, retrieve the stored Short-Lived Token.
     *
     * @return The stored token.
     */
    String getShortLivedToken();

    /**
     * Convenience method, retrieve the stored User UID.
     *
     * @return The stored User UID.
     */
    String getUserUid();

    /**
     * Convenience method, cancelation support
     *
     */
    void cancel();
}
