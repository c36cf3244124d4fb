/*
 * Runnable that redraws the pending-status line from globalBackupStatus and pendingRefresh as they
 * stand when it runs, not when it was made.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

class SlidesHomeScreenFragment$12 implements Runnable {
    final SlidesHomeScreenFragment fragment;

    SlidesHomeScreenFragment$12(SlidesHomeScreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.updatePendingStatusLine(this.fragment.globalBackupStatus, this.fragment.pendingRefresh);
    }
}
