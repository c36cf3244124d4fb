/*
 * List callback that turns a Boolean result for one media slide into the status on
 * snapshotViews[dataIndex]. With the setting on and a true result, it picks an icon from the
 * stored backup_status. For pictures, videos or audio, chosen by resId, it builds a pending-count
 * summary from the local scanner and shows it as a tracked status. For documents it starts the
 * documents task, and SlidesHomeScreenFragment$4$1 finishes the update. A false result shows the
 * messageResId text with the plain icon; a disabled setting shows the errorResId text with a fixed
 * icon.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

class SlidesHomeScreenFragment$4 extends AbstractListGuiCallback<Object> {
    final boolean addToPendingStatusList;
    final int dataIndex;
    final int errorResId;
    final int icon;
    final int messageResId;
    final int resId;
    final String syncPrefKey;
    final SlidesHomeScreenFragment fragment;

    SlidesHomeScreenFragment$4(SlidesHomeScreenFragment fragment, Log log, String syncPrefKey, int icon, int resId, int dataIndex, boolean addToPendingStatusList, int messageResId, int errorResId) {
        super(log);
        this.fragment = fragment;
        this.syncPrefKey = syncPrefKey;
        this.icon = icon;
        this.resId = resId;
        this.dataIndex = dataIndex;
        this.addToPendingStatusList = addToPendingStatusList;
        this.messageResId = messageResId;
        this.errorResId = errorResId;
    }

    @Override
    public final void onResult(Object result) {
        // Non-Boolean results and results that arrive after the fragment has lost its activity do
        // nothing.
        if (this.fragment.getActivity() != null && (result instanceof Boolean)) {
            boolean booleanValue = ((Boolean) result).booleanValue();
            if (this.fragment.mSyncConfigurationPrefHelper.isSettingEnabled(this.syncPrefKey)) {
                if (booleanValue) {
                    int backgroundId = this.icon;
                    // Stored status 1 and 3 each swap in their own drawable; 0 (the default when
                    // unset), 2 and any other value keep the icon passed in.
                    switch (this.fragment.mPreferencesEndPoint.getSharedPreferences().getInt("backup_status", 0)) {
                        case 1:
                            backgroundId = R.drawable.ic_0187;
                            break;
                        case 3:
                            backgroundId = R.drawable.ic_00c8;
                            break;
                    }
                    int countResId = -1;
                    int[] info;
                    String msg;
                    // resId picks the media type and is also the first plural handed to
                    // buildCountSummary, paired with a matching second plural in countResId.
                    if (this.resId == R.plurals.plural_000b) {
                        info = this.fragment.mLocalMediaScanner.getPendingCounts(LatestMediaLoader.MediaType.PICTURE);
                        countResId = R.plurals.plural_0013;
                        msg = null;
                    } else if (this.resId == R.plurals.plural_000c) {
                        info = this.fragment.mLocalMediaScanner.getPendingCounts(LatestMediaLoader.MediaType.VIDEO);
                        countResId = R.plurals.plural_0014;
                        msg = null;
                    } else if (this.resId == R.plurals.plural_000d) {
                        info = this.fragment.mLocalMediaScanner.getPendingCounts(LatestMediaLoader.MediaType.AUDIO);
                        countResId = R.plurals.plural_0015;
                        msg = null;
                    } else {
                        if (this.resId == R.plurals.plural_000e) {
                            // The document count comes from the documents task, and
                            // SlidesHomeScreenFragment$4$1 always updates view 4 when it finishes,
                            // so this method returns without touching the view itself.
                            this.fragment.mLocalDocumentsTaskFactory.create(new SlidesHomeScreenFragment$4$1(this, this.fragment.mLog, backgroundId)).execute(new Void[0]);
                            return;
                        }
                        // Any other resId is read as a plain string and shown as it is.
                        msg = this.fragment.getString(this.resId);
                        info = null;
                    }
                    if (info != null) {
                        // Only info[0] is used, as the pending count, with 0 backed up; for
                        // example info {5} gives buildCountSummary(true, resId, countResId, 0, 5).
                        msg = this.fragment.buildCountSummary(true, this.resId, countResId, 0, info[0]);
                    }
                    // A null summary becomes the pending text, so the view never gets a null
                    // message.
                    if (msg == null) {
                        msg = this.fragment.getString(R.string.home_backup_pending);
                        this.fragment.mLog.info("SlidesHomeScreenFragment", "msg is empty, set it to pending state");
                    }
                    this.fragment.snapshotViews[this.dataIndex].showTrackedStatus(msg, backgroundId, this.addToPendingStatusList);
                } else {
                    // A false result shows a plain, untracked status with the icon given at
                    // construction, not the one swapped for backup_status.
                    this.fragment.snapshotViews[this.dataIndex].showStatus(this.fragment.getString(this.messageResId), this.icon);
                }
            } else {
                // A disabled setting wins over the result: the error text shows with a fixed icon
                // and the tracked flag set.
                this.fragment.snapshotViews[this.dataIndex].showTrackedStatus(this.fragment.getString(this.errorResId), R.drawable.ic_018d, true);
            }
        }
    }
}
