/*
 * Callbacks a ShareRequestTask uses for the start, a successful result and a thrown
 * ModelException.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.ModelException;

public interface ShareResultHandler {
    void onRequestStarted();

    void onResult(ShareRequestResult result);

    void onError(ModelException exception);
}
