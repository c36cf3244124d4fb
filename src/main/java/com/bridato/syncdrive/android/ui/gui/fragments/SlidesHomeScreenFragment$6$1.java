/*
 * Runnable that shows the parent's fixed message and icon on snapshot view 5 when no messages are
 * backed up, skipped if the fragment or view is gone.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

class SlidesHomeScreenFragment$6$1 implements Runnable {
    final SlidesHomeScreenFragment$6 parent;

    SlidesHomeScreenFragment$6$1(SlidesHomeScreenFragment$6 parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        if (this.parent.fragment.getActivity() != null && this.parent.fragment.snapshotViews != null && this.parent.fragment.snapshotViews[5] != null) {
            this.parent.fragment.snapshotViews[5].showStatus(this.parent.message, this.parent.statusIcon);
        }
    }
}
