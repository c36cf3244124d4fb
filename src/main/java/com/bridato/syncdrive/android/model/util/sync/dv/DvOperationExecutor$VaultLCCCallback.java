/*
 * Holds the outcome of one LCC operation in public fields that the executor reads after the
 * operation's run call returns: onResponse stores the response, onFailure stores the error, and
 * onDone does nothing.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;

public class DvOperationExecutor$VaultLCCCallback implements LCCCallback {
    public Throwable error;
    public LCCResponse response;

    @Override
    public final void onDone() {

    }

    @Override
    public final void onFailure(Throwable thr) {
        this.error = thr;
    }

    @Override
    public final void onResponse(LCCResponse lccResp) {
        this.response = lccResp;
    }
}
