/*
 * Sync callback that calls mSyncUtils.onSyncCallbackFinished on success and on error alike, so
 * either outcome ends the sync the same way.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;

class SlidesHomeScreenFragment$2 extends AbstractGuiCallback {
    final SlidesHomeScreenFragment fragment;

    SlidesHomeScreenFragment$2(SlidesHomeScreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object result) {
        this.fragment.mSyncUtils.onSyncCallbackFinished();
    }

    @Override
    public final boolean onError(Exception exception) {
        // The exception itself is not inspected; true is returned after the finish call.
        this.fragment.mSyncUtils.onSyncCallbackFinished();
        return true;
    }
}
