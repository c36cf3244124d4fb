/*
 * Runnable that shows the parent's fixed message and icon on snapshot view 6 when no call logs are
 * backed up, skipped if the fragment or view is gone.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

class SlidesHomeScreenFragment$6$3 implements Runnable {
    final SlidesHomeScreenFragment$6 parent;

    SlidesHomeScreenFragment$6$3(SlidesHomeScreenFragment$6 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (this.parent.fragment.getActivity() != null && this.parent.fragment.snapshotViews != null && this.parent.fragment.snapshotViews[6] != null) {
            this.parent.fragment.snapshotViews[6].showStatus(this.parent.message, this.parent.statusIcon);
        }
    }
}
