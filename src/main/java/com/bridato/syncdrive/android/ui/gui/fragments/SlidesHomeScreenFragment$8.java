/*
 * Task callback that takes a Boolean answer and posts SlidesHomeScreenFragment$8$1 to the UI
 * thread to show or hide the pending-status line.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.util.Log;

class SlidesHomeScreenFragment$8 extends AbstractListGuiCallback {
    final SlidesHomeScreenFragment fragment;

    SlidesHomeScreenFragment$8(SlidesHomeScreenFragment fragment, Log log) {
        super(log);
        this.fragment = fragment;
    }

    @Override
    public final void onResult(Object result) {
        Boolean response = (Boolean) result;
        // This check runs before posting and SlidesHomeScreenFragment$8$1 checks again when it
        // runs, because the fragment can detach in between.
        if (this.fragment.getActivity() != null) {
            this.fragment.getActivity().runOnUiThread(new SlidesHomeScreenFragment$8$1(this, response));
        }
    }
}
