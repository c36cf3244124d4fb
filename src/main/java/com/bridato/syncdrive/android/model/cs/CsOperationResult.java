/*
 * Records the response or the failure that arrives through LCCCallback, so code can inspect the
 * outcome after the operation has run; onDone does nothing.
 */
package com.bridato.syncdrive.android.model.cs;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;

/**
 * Collects the outcome of one CS operation, which the caller reads after running it.
 */
public class CsOperationResult implements LCCCallback {

    private LCCResponse response;

    private Throwable error;

    @Override
    public final void onResponse(LCCResponse response) {
        this.response = response;
    }

    @Override
    public final void onFailure(Throwable throwable) {
        this.error = throwable;
    }

    @Override
    public final void onDone() {
    }

    /**
     * False both after a failure and before any response has arrived.
     */
    public final boolean hasResponse() {
        return response != null;
    }

    public final LCCResponse getResponse() {
        return response;
    }

    public final Throwable getError() {
        return error;
    }
}
