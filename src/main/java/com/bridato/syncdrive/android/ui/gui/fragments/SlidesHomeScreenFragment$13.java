/*
 * Runnable that stores the given flag in pendingRefresh and redraws the pending-status line with
 * it.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

class SlidesHomeScreenFragment$13 implements Runnable {
    final SlidesHomeScreenFragment fragment;
    final boolean visible;

    SlidesHomeScreenFragment$13(SlidesHomeScreenFragment fragment, boolean visible) {
        this.fragment = fragment;
        this.visible = visible;
    }

    @Override
    public void run() {
        if (this.fragment.getActivity() != null) {
            // Storing the flag first means a later SlidesHomeScreenFragment$12 run redraws with
            // the same value.
            this.fragment.pendingRefresh = this.visible;
            this.fragment.updatePendingStatusLine(this.fragment.globalBackupStatus, this.visible);
        }
    }
}
