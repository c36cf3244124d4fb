/*
 * Records one SDK operation's outcome in public fields: the throwable from onFailure or the
 * response from onResponse, while onDone ignores completion. TVHelper makes a fresh one per call
 * and reads the fields afterwards.
 */
package com.bridato.syncdrive.android.model.tv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;

// Listener that is invoked when the SDK's operation is complete.
public class TVHelper$TVLCCCallback implements LCCCallback {
    public Throwable exception;
    public LCCResponse response;

    @Override
    public final void onDone() {
    }

    @Override
    public final void onFailure(Throwable throwable) {
        this.exception = throwable;
    }

    @Override
    public final void onResponse(LCCResponse lccResponse) {
        this.response = lccResponse;
    }
}
