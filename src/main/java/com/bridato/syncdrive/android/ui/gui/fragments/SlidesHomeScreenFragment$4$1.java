/*
 * Documents-task callback for SlidesHomeScreenFragment$4 that redraws snapshot view 4 with a count
 * summary: 0 backed up and 1 pending when the task returned true, else 0 pending.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

class SlidesHomeScreenFragment$4$1 extends AbstractListGuiCallback {
    final SlidesHomeScreenFragment$4 parent;
    final int icon;

    /**
     * icon comes from the enclosing callback, already swapped by the stored backup_status.
     */
    SlidesHomeScreenFragment$4$1(SlidesHomeScreenFragment$4 parent, Log log, int icon) {
        super(log);
        this.parent = parent;
        this.icon = icon;
    }

    @Override
    public final void onResult(Object result) {
        Boolean isDocumentPending = (Boolean) result;
        if (this.parent.fragment.getActivity() != null) {
            // The summary uses the "document.sync" setting, so the view always reflects that
            // setting.
            this.parent.fragment.snapshotViews[4]
                    .updateStatus(this.parent.fragment.buildCountSummary(this.parent.fragment.mSyncConfigurationPrefHelper
                            .isSettingEnabled("document.sync"), R.plurals.plural_000e, R.plurals.plural_0016, 0,
                            isDocumentPending.booleanValue() ? 1 : 0), this.icon, false, true);
        }
    }
}
