/*
 * Sends display, playback and display-state commands to a TV through SDK operations built by
 * TVOperationFactory, and mirrors each success into the shared TVSessionState. Each public command
 * creates a fresh callback, builds its operation and hands both to executeWithRetry.
 * executeWithRetry refreshes credentials, runs the operation, and turns the callback's result into
 * a returned response or a thrown exception. A command updates session state only when the
 * response is 204 No Content. The session token saved by displayContent is the one that later
 * playback and display operations are built with.
 */
package com.bridato.syncdrive.android.model.tv;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.tv.TVOperationFactory;
import com.bridato.lcc.tv.model.DisplayState;
import com.bridato.lcc.tv.model.PlaybackState;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.Log;

import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TVHelper {

    @Inject
    TVSessionState mTVSessionState;

    @Inject
    Log mLog;

    final TVOperationFactory operationFactory;
    final AuthenticationManager authenticationManager;
    private final ApiConfigManager apiConfigManager;
    private final HttpRequestHelper httpRequestHelper;

    @Inject
    public TVHelper(TVOperationFactory operationFactory,
                    AuthenticationManager am,
                    ApiConfigManager apiConfigManager,
                    HttpRequestHelper httpRequestHelper) {
        this.operationFactory = operationFactory;
        this.authenticationManager = am;
        this.apiConfigManager = apiConfigManager;
        this.httpRequestHelper = httpRequestHelper;
    }

    /**
     * Passed to every attempt so the auth token is refreshed, when the manager finds it needed,
     * before the operation runs.
     */
    private TVHelper$CredentialsUpdater credentialsUpdater = new TVHelper$CredentialsUpdater() {

        @Override
        public void updateCredentials() {
            authenticationManager.refreshAuthTokenIfNeeded();
        }
    };

    /**
     * Marks the TV logged in before running. On a 204, the content token becomes the session token
     * that updatePlayback and updateDisplay send.
     */
    public final void displayContent(String contentToken) throws Throwable {
        TVHelper$TVLCCCallback callback = new TVHelper$TVLCCCallback();
        LCCOperation operation = operationFactory.createDisplayContentOperation(contentToken, null, callback);

        mTVSessionState.setTVLoggedIn(true);

        LCCResponse response = executeWithRetry(callback, operation, credentialsUpdater);
        if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            mTVSessionState.setTVLoggedIn(true);
            mTVSessionState.setSessionToken(contentToken);
        }
    }

    public final void updatePlayback(PlaybackState state) throws Throwable {
        TVHelper$TVLCCCallback callback = new TVHelper$TVLCCCallback();
        LCCOperation operation = operationFactory.createPlaybackStateOperation(mTVSessionState.getSessionToken(), state, null, callback);

        LCCResponse response = executeWithRetry(callback, operation, credentialsUpdater);
        if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            // A paused state records playing as false, and an unpaused one as true.
            mTVSessionState.setPlaying(!state.getPaused());
        }
    }

    public final void updateDisplay(DisplayState state) throws Throwable {
        TVHelper$TVLCCCallback callback = new TVHelper$TVLCCCallback();
        LCCOperation operation = operationFactory.createDisplayStateOperation(mTVSessionState.getSessionToken(), state, null, callback);

        LCCResponse response = executeWithRetry(callback, operation, credentialsUpdater);
        if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            // Stores the token of the content the state describes, which getCurrentContentToken
            // then returns.
            mTVSessionState.setCurrentDisplayedContentToken(state.getContent().getContentToken());
        }
    }
    /**
     * Relies on the callback fields being set by the time operation.run returns, since they are
     * read immediately after. A response is returned. An LCCException with 401 asks for a new auth
     * token, one with a 5xx or 408 logs any Retry-After header, and any other status is rethrown
     * at once. A non-LCC exception is logged and, if it is an InterruptedException, replaced by an
     * IllegalStateException. With maxAttempts at 1 the loop makes one pass, so every exception not
     * thrown inside it is rethrown after the loop.
     */
    private LCCResponse executeWithRetry(TVHelper$TVLCCCallback c, LCCOperation operation, TVHelper$CredentialsUpdater cu) throws Throwable {
        int retryAfter = apiConfigManager.getRetryAfter();
        final int maxAttempts = 1;
        String longLivedToken;
        mLog.verbose("TVHelper", "retryAfter = %d", retryAfter);
        mLog.verbose("TVHelper", "maxAttempts = %d", maxAttempts);
        for (int i = 0; i < maxAttempts; i++) {
            mLog.verbose("TVHelper", "Attempt #%d...", i + 1);

            if (cu != null) {
                cu.updateCredentials();
            }

            // Captures the short-lived token current at request time, so checkLccAuthError
            // receives the token the failed request was sent with.
            longLivedToken = authenticationManager.getShortLivedToken();
            operation.run();

            // Success
            if (c.response != null) {
                return c.response;
            }
            else if (c.exception != null) {
                if (c.exception instanceof LCCException) {
                    // Handle a service request error
                    LCCException lccException = (LCCException) c.exception;
                    mLog.verbose("TVHelper", "Status code = %d", lccException.getStatusCode());

                    if (httpRequestHelper != null) {
                        httpRequestHelper.checkLccAuthError(lccException, longLivedToken, false);
                    }

                    if (lccException.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // Refresh the auth token before retrying
                        authenticationManager.getAuthToken();
                    }
                    else if ((lccException.getStatusCode() / 100 == 5) || (lccException.getStatusCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)) {
                        // Retry-After could be either a date or number of seconds
                        // Check the Retry-After header
                        for (KeyValuePair header : lccException.getHeaders()) {
                            if ("Retry-After".equalsIgnoreCase(header.getKey())) {
                                String date = header.getValue();
                                // Attempt to parse the date into seconds
                                mLog.verbose("TVHelper", "Retry-After = %s", date);
                                try {
                                    Integer.parseInt(date);
                                }
                                catch (NumberFormatException e) {
                                    // Retry-After could not be parsed
                                }
                            }
                        }
                    }
                    else {
                        mLog.error("TVHelper", "Not retrying request (Not a 5xx or 408 response)");
                        throw c.exception;
                    }
                }
                else {
                    mLog.errorWithThrowable("TVHelper", "Got a non LCC exception", c.exception);
                    if ((c.exception instanceof InterruptedException)) {
                        mLog.error("TVHelper", "InterruptedException received, stopping");
                        throw new IllegalStateException();
                    }
                }
            }
            else {
                // Reached when run returned without the callback having received either a response
                // or a failure.
                throw new IllegalStateException();
            }
        }

        mLog.error("TVHelper", "Not retrying request (Reached max number of attempts)");
        // c.exception is non-null here, because a pass with neither response nor exception throws
        // IllegalStateException inside the loop.
        throw c.exception;
    }

    public final String getCurrentContentToken()
    {
        return mTVSessionState.getCurrentDisplayedContentToken();
    }
    public final boolean isPlaying() {
        return mTVSessionState.isPlaying();
    }
}
