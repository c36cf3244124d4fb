/*
 * Acts as the callback of an LCC operation and records its outcome. onResponse marks success only
 * for a non-null response, and onFailure keeps the throwable, so callers read isSucceeded and
 * getError once the operation has run.
 */
package com.bridato.syncdrive.android.model.nm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;

public class NmOperationResult implements LCCCallback {

    private boolean succeeded = false;
    private Throwable error = null;

    @Override
    public final void onDone() {

    }

    @Override
    public final void onFailure(Throwable t) {
        error = t;
    }

    @Override
    public final void onResponse(LCCResponse r) {
        succeeded = r != null;
    }

    public final boolean isSucceeded() {
        return succeeded;
    }

    public final Throwable getError() {
        return error;
    }
}
