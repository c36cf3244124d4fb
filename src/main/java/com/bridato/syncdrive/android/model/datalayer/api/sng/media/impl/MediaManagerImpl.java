/*
 * Sends one FileQueryDetail through an NmSendMessageOperation built on an operation factory that
 * NmHelper creates for each call. The auth token is refreshed first, and the short-lived token and
 * user uid are set on the factory as password and username. The operation is then prepared once
 * and executed up to two times. A 401 or 403 error clears the session through
 * authenticationManager.cancel and loads fresh credentials into the factory for the next attempt,
 * while any other failure ends in a ModelException. The method returns true when an attempt
 * succeeds.
 */
package com.bridato.syncdrive.android.model.datalayer.api.sng.media.impl;

import android.content.Context;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.nm.NMOperationFactory;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.datalayer.api.sng.community.req.FileQueryDetail;
import com.bridato.syncdrive.android.model.datalayer.api.sng.media.MediaManager;
import com.bridato.syncdrive.android.model.nm.NmHelper;
import com.bridato.syncdrive.android.model.nm.NmOperationResult;
import com.bridato.syncdrive.android.model.nm.NmSendMessageOperation;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.Log;

import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This Class is handling send on multiple contents
 */
@Singleton
public class MediaManagerImpl implements MediaManager {

    private final AuthenticationManager authenticationManager;
    private final ApiConfigManager apiConfigManager;
    private final Context context;
    private final Log log;
    private final Client client;
    private final HttpRequestHelper httpRequestHelper;

    @Inject
    public MediaManagerImpl(final Context context, final ApiConfigManager apiConfigManager,
            final AuthenticationManager authenticationManager, final Log log,
            final Client client, final HttpRequestHelper httpRequestHelper) {
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
        this.log = log;
        this.client = client;
        this.httpRequestHelper = httpRequestHelper;
    }

    @Override
    public final boolean send(FileQueryDetail fQD) throws ModelException {
        log.debug("datalayer.api.sng.impl.MediaManagerImpl", "> send()");
        fQD.logFields(log);
        final NMOperationFactory opFactory = NmHelper.createOperationFactory(context, apiConfigManager, log, client);
        // Refresh runs before the token is read, so the factory receives the token as it stands
        // after any refresh.
        authenticationManager.refreshAuthTokenIfNeeded();
        opFactory.setPassword(authenticationManager.getShortLivedToken());
        opFactory.setUsername(authenticationManager.getUserUid());
        final NmSendMessageOperation op = new NmSendMessageOperation(opFactory, fQD, null);
        // prepare runs once outside the loop; a retry reuses the same operation, and only the
        // factory credentials change between attempts.
        op.prepare();
        boolean success = false;
        Throwable exception;
        Throwable cause;
        // Two attempts at most. Example: attempt 0 fails with 401, credentials are reloaded, and
        // attempt 1 fails with 403; the loop then ends and send returns false instead of throwing.
        // A success on attempt 1 returns true.
        for (int retryCount = 0; retryCount < 2; ++retryCount) {
            // Captured before execute so the auth check below receives the token this attempt
            // actually used, even if it is replaced during the attempt.
            final String shortLivedToken = authenticationManager.getShortLivedToken();
            success = op.execute();
            if (success) {
                break;
            }
            final NmOperationResult result = op.getResult();
            if (null == result) {
                exception = null;
            } else {
                exception = result.getError();
            }
            // A failure with no result or no error attached gives no status to act on, so it is
            // reported as err_io without another attempt.
            if (null == exception) {
                throw new ModelException("err_io");
            }
            if (exception instanceof LCCException) {
                final LCCException lccException = (LCCException) exception;
                if (null != httpRequestHelper) {
                    // The helper is optional; when present it gets the error and the token used,
                    // with the flag set to true, before the status code is inspected.
                    httpRequestHelper.checkLccAuthError(lccException, shortLivedToken, true);
                }
                switch (lccException.getStatusCode()) {
                    // Only these two codes lead to another attempt; the fall-through sends both to
                    // the same credential reset.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        // token got invalidated, clear it
                        authenticationManager.cancel();
                        // setting the authorization again with a new token
                        opFactory.setPassword(authenticationManager.getShortLivedToken());
                        opFactory.setUsername(authenticationManager.getUserUid());
                        break;
                    default:
                        // Any other status code is logged and rethrown as a ModelException
                        // carrying that code, which ends the attempts.
                        log.error("datalayer.api.sng.impl.MediaManagerImpl", "< send(): ModelException(%d)",
                                lccException.getStatusCode());
                        throw new ModelException(lccException.getStatusCode());
                }
            } else if (exception instanceof Exception) {
                cause = (Exception) exception;
                log.error("datalayer.api.sng.impl.MediaManagerImpl", "< send(): Exception: %s", cause.getMessage());
                cause.printStackTrace();
                throw new ModelException("err_io", cause.getMessage(),
                        (Exception) cause);
            } else {
                throw new ModelException("err_io");
            }
        }
        log.debug("datalayer.api.sng.impl.MediaManagerImpl", "< send(): %b", success);
        return success;
    }
}
