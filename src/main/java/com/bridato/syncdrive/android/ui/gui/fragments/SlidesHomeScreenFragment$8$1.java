/*
 * Runnable that shows the pending-status line with the all-backed-up text for a true answer and
 * hides it for false.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.ui.R;
import android.view.View;

class SlidesHomeScreenFragment$8$1 implements Runnable {
    final SlidesHomeScreenFragment$8 parent;
    final Boolean response;

    SlidesHomeScreenFragment$8$1(SlidesHomeScreenFragment$8 parent, Boolean response) {
        this.parent = parent;
        this.response = response;
    }

    @Override
    public void run() {
        // Skipped entirely once the fragment has lost its activity.
        if (this.parent.fragment.getActivity() != null) {
            this.parent.fragment.mLog.debug("SlidesHomeScreenFragment", "updatePendingStatusLine, response: %b", this.response);
            if (this.response.booleanValue()) {
                this.parent.fragment.pendingStatusView.setVisibility(View.VISIBLE);
                this.parent.fragment.pendingStatusText.setText(R.string.home_status_all_backed_up);
                // The early return keeps the line visible; only a false answer reaches the hide
                // step.
                return;
            }
            this.parent.fragment.pendingStatusView.setVisibility(View.GONE);
        }
    }
}
