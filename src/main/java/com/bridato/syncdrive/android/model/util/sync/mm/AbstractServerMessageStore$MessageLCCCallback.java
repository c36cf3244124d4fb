/*
 * Holds what an LCC operation reports: onFailure stores the error and onResponse the response, and
 * executeWithRetry reads both right after run(). onDone does nothing, and neither field is ever
 * cleared.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;

public class AbstractServerMessageStore$MessageLCCCallback implements LCCCallback {
    public Throwable error;
    public LCCResponse response;

    @Override
    public final void onDone() {
    }

    @Override
    public final void onFailure(Throwable error) {
        this.error = error;
    }

    @Override
    public final void onResponse(LCCResponse response) {
        this.response = response;
    }
}
