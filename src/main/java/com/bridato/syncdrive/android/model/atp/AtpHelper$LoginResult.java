/*
 * Records the outcome of one ATP access-token operation. AtpHelper.performLogin passes it as the
 * callback and reads it as soon as run() returns. onResponse marks success when a non-null
 * response arrives. onFailure stores the throwable and, for an LCCException, sorts it by status:
 * 4xx sets unauthorized, and 206 replaces the stored exception with a tariff redirect carrying the
 * Location header. The getters expose this state, and onDone does nothing.
 */
package com.bridato.syncdrive.android.model.atp;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCException;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.platform.KeyValuePair;

public class AtpHelper$LoginResult implements LCCCallback {
    final AtpHelper helper;
    protected Throwable exception;
    protected boolean success;
    protected LCCResponse response;
    protected boolean unauthorized;

    /**
     * performLogin creates a fresh instance for each login, so every field starts unset.
     */
    protected AtpHelper$LoginResult(AtpHelper helper) {
        this.helper = helper;
        this.exception = null;
        this.response = null;
        this.success = false;
        this.unauthorized = false;
    }

    @Override
    public final void onResponse(LCCResponse response) {
        this.response = response;
        // A null response leaves success false and no exception recorded, which performLogin turns
        // into a failed login.
        if (this.response == null) {
            this.success = false;
        } else {
            this.success = true;
        }
    }

    @Override
    public final void onFailure(Throwable throwable) {
        this.exception = throwable;
        if (this.exception != null && (this.exception instanceof LCCException)) {
            LCCException lccResponse = (LCCException) this.exception;
            int statusCode = lccResponse.getStatusCode();
            this.helper.log.debug("AtpHelper", "LoginResult, statusCode=%d", Integer.valueOf(statusCode));
            // For example, 401 sets unauthorized, while 500 keeps the LCCException and sets no
            // flag.
            if (statusCode >= 400 && statusCode < 500) {
                this.unauthorized = true;
            } else if (statusCode == 206) {
                // 206 signals a redirect to the tariffs page given by the Location header
                AtpExceptions$AtpLoginRedirectToTariffsException redirectException = new AtpExceptions$AtpLoginRedirectToTariffsException();
                KeyValuePair[] headers = lccResponse.getHeaders();
                if (headers != null) {
                    for (KeyValuePair header : headers) {
                        // The first Location header wins; null entries are skipped, and if none
                        // matches the redirect keeps its empty location.
                        if (header != null && "Location".equals(header.getKey())) {
                            redirectException.setLocation(header.getValue());
                            break;
                        }
                    }
                }
                this.exception = redirectException;
            }
        }
    }

    @Override
    public final void onDone() {
    }

    public final boolean isSuccess() {
        return this.success;
    }

    public final LCCResponse getResponse() {
        return this.response;
    }

    public final boolean isUnauthorized() {
        return this.unauthorized;
    }

    public final Throwable getException() {
        return this.exception;
    }
}
