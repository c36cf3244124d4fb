/*
 * Runnable that puts a messages summary and icon on snapshot view 5, provided the fragment still
 * has its activity and the view exists.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

class SlidesHomeScreenFragment$6$2 implements Runnable {
    final SlidesHomeScreenFragment$6 parent;
    final String msg;
    final int statusicon;

    SlidesHomeScreenFragment$6$2(SlidesHomeScreenFragment$6 parent, int statusicon, String msg) {
        this.parent = parent;
        this.statusicon = statusicon;
        this.msg = msg;
    }

    @Override
    public void run() {
        if (this.parent.fragment.getActivity() != null && this.parent.fragment.snapshotViews != null && this.parent.fragment.snapshotViews[5] != null) {
            // A view that already shows a status gets only its icon and text replaced; otherwise
            // updateStatus creates it with flags false and true.
            if (this.parent.fragment.snapshotViews[5].hasStatus()) {
                this.parent.fragment.snapshotViews[5].setStatusIcon(this.statusicon);
                this.parent.fragment.snapshotViews[5].setMessage(this.msg);
            } else {
                this.parent.fragment.snapshotViews[5].updateStatus(this.msg, this.statusicon, false, true);
            }
        }
    }
}
