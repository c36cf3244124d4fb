/*
 * Share request task bound to the fragment. Completion goes straight to handleResult, which passes
 * the result on to the parent class only while the fragment is attached and has an activity, so
 * results arriving after the fragment leaves its screen are dropped.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.api.cs.ShareManager;
import com.bridato.syncdrive.android.model.share.ShareRequestResult;
import com.bridato.syncdrive.android.model.share.ShareRequestTask;
import com.bridato.syncdrive.android.model.share.ShareResultHandler;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.SelectionHandler;

class ShareMetaDataFragment$8 extends ShareRequestTask {
    final ShareMetaDataFragment fragment;

    ShareMetaDataFragment$8(ShareMetaDataFragment fragment, Log log,
            SelectionHandler selectionHandler, ShareManager shareManager,
            ShareResultHandler shareResultHandler) {
        super(log, selectionHandler, shareManager, shareResultHandler);
        this.fragment = fragment;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Replaces the parent's onPostExecute; the result must be a ShareRequestResult or the cast
        // throws.
        handleResult((ShareRequestResult)result);
    }

    @Override
    protected final void handleResult(ShareRequestResult result) {
        if (!fragment.isDetached() && fragment.getActivity() != null) {
            super.handleResult(result);
        }
    }
}
