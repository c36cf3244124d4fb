/*
 * Documents-task callback for SlidesHomeScreenFragment$5 that redraws snapshot view 4 with a
 * summary of the parent's count as backed up and 1 or 0 pending, depending on whether the task
 * returned true.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

class SlidesHomeScreenFragment$5$1 extends AbstractListGuiCallback {
    final SlidesHomeScreenFragment$5 parent;
    final int icon;

    SlidesHomeScreenFragment$5$1(SlidesHomeScreenFragment$5 parent, Log log, int icon) {
        super(log);
        this.parent = parent;
        this.icon = icon;
    }

    @Override
    public final void onResult(Object result) {
        Boolean isDocumentPending = (Boolean) result;
        if (this.parent.fragment.getActivity() != null) {
            // For example, a parent count of 7 and a true result give buildCountSummary(enabled,
            // plural_000e, plural_0016, 7, 1).
            String summary = this.parent.fragment.buildCountSummary(this.parent.fragment.mSyncConfigurationPrefHelper
                    .isSettingEnabled("document.sync"), R.plurals.plural_000e, R.plurals.plural_0016, this.parent.count,
                    isDocumentPending.booleanValue() ? 1 : 0);
            // Flags false and true match the document update in SlidesHomeScreenFragment$4$1.
            this.parent.fragment.snapshotViews[4].updateStatus(summary, this.icon, false, true);
        }
    }
}
