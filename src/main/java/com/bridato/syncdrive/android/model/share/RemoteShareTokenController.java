/*
 * Obtains share access tokens from the server by running authenticate or refresh-session
 * operations through an operation factory built fresh for each call. Both public methods create a
 * new factory and result holder, then hand them to executeOperation. That method stamps the
 * current user UID and a freshly refreshed short-lived token on the factory, runs the operation
 * and turns any failure into a ModelException. The token is read from the ShareAuth object in the
 * response.
 */
package com.bridato.syncdrive.android.model.share;

import android.content.Context;

import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCObject;
import com.bridato.lcc.LCCOperation;
import com.bridato.lcc.cs.CSOperationFactory;
import com.bridato.lcc.cs.model.Errors;
import com.bridato.lcc.cs.model.ShareAuth;
import com.bridato.rest.RESTException;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.cs.CsHelper;
import com.bridato.syncdrive.android.model.cs.CsOperationResult;
import com.bridato.syncdrive.android.model.cs.ShareErrorCode;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestHelper;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.Iterator;

class RemoteShareTokenController {
    private final Log log;
    private final Context context;
    private final ApiConfigManager apiConfigManager;
    private final AuthenticationManager authenticationManager;
    private final Client client;
    private final HttpRequestHelper httpRequestHelper;

    public RemoteShareTokenController(Log log,
            Context context,
            ApiConfigManager apiConfigManager,
            Client client,
            AuthenticationManager authenticationManager,
            HttpRequestHelper httpRequestHelper) {
        this.log = log;
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.client = client;
        this.authenticationManager = authenticationManager;
        this.httpRequestHelper = httpRequestHelper;
    }

    /**
     * Authenticates against share sid and returns the token from the ShareAuth response. Because
     * executeOperation either returns true or throws, the result is null only when the response
     * itself is null; every failure surfaces as a ModelException.
     */
    public final String getAuthTokenOfShare(String sid, String ownerUid, String password, String languageCode) throws ModelException {
        log.debug("RemoteShareTokenController", "> getAuthTokenOfShare()");
        CSOperationFactory operationFactory = createOperationFactory();
        CsOperationResult result = new CsOperationResult();
        boolean isSuccess = executeOperation(
                operationFactory,
                result,
                operationFactory.authenticate(sid, (String) null,
                        (String) null,
                        null, null, result));
        log.debug("RemoteShareTokenController", "< getAuthTokenOfShare() isSuccess: %b ", isSuccess);
        return isSuccess && result.getResponse() != null ? ((ShareAuth) (result.getResponse()).getObject()).getToken() : null;
    }

    /**
     * Asks the server for a fresh token for shareId. It has the same null and exception rules as
     * getAuthTokenOfShare.
     */
    public final String refreshShareTokenOfShare(String shareId) throws ModelException {
        log.debug("RemoteShareTokenController", "> refreshShareTokenOfShare()");
        CSOperationFactory operationFactory = createOperationFactory();
        CsOperationResult result = new CsOperationResult();
        boolean isSuccess = executeOperation(
                operationFactory,
                result,
                operationFactory.refreshSession(shareId, null, result));
        log.debug("RemoteShareTokenController", "< refreshShareTokenOfShare() isSuccess: %b ", isSuccess);
        return isSuccess && result.getResponse() != null ? ((ShareAuth) (result.getResponse()).getObject()).getToken() : null;
    }

    private CSOperationFactory createOperationFactory() {
        return CsHelper.createOperationFactory(context, apiConfigManager, log, client);
    }

    /**
     * Runs operation and returns true when it filled result with a response; it never returns
     * false, because every path without a response throws. The auth token is refreshed before the
     * short-lived token is read, so the factory carries a current one. Failures map as follows: no
     * recorded error, or a non-Exception throwable, gives err_io; LCCException gives its status
     * code; RESTException gives err_share_not_found or its last error code; any other Exception
     * gives err_io with its message.
     */
    private boolean executeOperation(CSOperationFactory operationFactory, CsOperationResult result,
                                     LCCOperation operation) throws ModelException {
        operationFactory.setUserUid(authenticationManager.getUserUid());
        authenticationManager.refreshAuthTokenIfNeeded();
        String token = authenticationManager.getShortLivedToken();
        operationFactory.setToken(token);
        // Runs the operation in place; the outcome is read from result, which the factory was
        // given when the operation was built.
        operation.run();
        boolean hasResponse = result.hasResponse();
        if (!hasResponse) {
            Throwable ex = result.getError();
            if (ex == null) {
                throw new ModelException("err_io");
            } else if (ex instanceof LCCException) {
                LCCException e = (LCCException) ex;
                // Without an HttpRequestHelper the auth-error check is skipped and only the
                // status-code exception is thrown.
                if (httpRequestHelper != null) {
                    httpRequestHelper.checkLccAuthError(e, token, true);
                }
                throw new ModelException(e.getStatusCode());
            } else if (ex instanceof RESTException) {
                RESTException e = (RESTException) ex;
                LCCObject body = e.getObject();
                // Stays -1 with an empty message when the REST body is not an Errors object, so
                // the thrown code is "-1".
                int errorCode = -1;
                String errorMsg = "";
                String errorDetails = "";
                if (body instanceof Errors) {
                    Errors featuresErrors = (Errors) body;
                    Iterator<com.bridato.lcc.cs.model.Error> it = featuresErrors.getErrors().iterator();
                    // Every error is appended to the logged details, but each pass overwrites code
                    // and message, so the last one wins: errors 10 then 20 yield code 20.
                    while (it.hasNext()) { 
                        com.bridato.lcc.cs.model.Error err = it.next();
                        errorDetails += String.format("\nError code: %d, Error message: %s", err.getCode(), err.getMessage());
                        errorCode = err.getCode();
                        errorMsg = err.getMessage();
                    }
                }

                e.printStackTrace();
                log.error("RemoteShareTokenController", "< doRequest(): RESTException: %d %s\n%s",
                        e.getStatusCode(), e.getMessage(), errorDetails);
                // Any code ShareErrorCode recognizes collapses to the single err_share_not_found
                // key, keeping the server message and the cause.
                if (ShareErrorCode.isShareError(errorCode)) {
                    throw new ModelException("err_share_not_found", errorMsg, e);
                } else {
                    throw new ModelException(String.valueOf(errorCode), errorMsg, e);
                }
            } else if (ex instanceof Exception) {
                Exception e = (Exception) ex;
                log.error("RemoteShareTokenController", "< doRequest(): Exception: %s", e.getMessage());
                e.printStackTrace();
                throw new ModelException("err_io", e.getMessage(), e);
            } else {
                throw new ModelException("err_io");
            }
        }
        return hasResponse;
    }
}
