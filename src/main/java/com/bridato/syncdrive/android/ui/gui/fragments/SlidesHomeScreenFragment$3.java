/*
 * List callback that turns a Boolean result for the messages or call-log slide into a status
 * update. If the setting named by syncPrefKey is on, it calls the fragment's access$4500 with two
 * flags from dataType: a true result passes no message and -1, a false result passes the
 * messageResId text and dataIndex. If the setting is off, view errorIndex shows the errorResId
 * text as a tracked status with a fixed icon.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

class SlidesHomeScreenFragment$3 extends AbstractListGuiCallback<Object> {
    final int dataIndex;
    final String dataType;
    final int errorIndex;
    final int errorResId;
    final int messageResId;
    final String syncPrefKey;
    final SlidesHomeScreenFragment fragment;

    SlidesHomeScreenFragment$3(SlidesHomeScreenFragment fragment, Log log, String syncPrefKey, String dataType, int messageResId, int dataIndex, int errorIndex, int errorResId) {
        super(log);
        this.fragment = fragment;
        this.syncPrefKey = syncPrefKey;
        this.dataType = dataType;
        this.messageResId = messageResId;
        this.dataIndex = dataIndex;
        this.errorIndex = errorIndex;
        this.errorResId = errorResId;
    }

    @Override
    public final void onResult(Object result) {
        // Results that arrive after the fragment has lost its activity, or that are not a Boolean,
        // are ignored.
        if (this.fragment.getActivity() != null && (result instanceof Boolean)) {
            boolean booleanValue = ((Boolean) result).booleanValue();
            if (this.fragment.mSyncConfigurationPrefHelper.isSettingEnabled(this.syncPrefKey)) {
                if (booleanValue) {
                    // The first flag is set only for "MESSAGES" and the second only for
                    // "CALL_LOGS"; any other dataType sets neither.
                    SlidesHomeScreenFragment.access$4500(this.fragment, this.dataType.equals("MESSAGES"), this.dataType.equals("CALL_LOGS"), false, null, -1);
                } else {
                    SlidesHomeScreenFragment.access$4500(this.fragment, this.dataType.equals("MESSAGES"), this.dataType.equals("CALL_LOGS"), true, this.fragment.getString(this.messageResId), this.dataIndex);
                }
            } else {
                // A disabled setting wins over the result value, so the error text shows whatever
                // the task returned.
                this.fragment.snapshotViews[this.errorIndex].showTrackedStatus(this.fragment.getString(this.errorResId), R.drawable.ic_018d, true);
            }
        }
    }
}
