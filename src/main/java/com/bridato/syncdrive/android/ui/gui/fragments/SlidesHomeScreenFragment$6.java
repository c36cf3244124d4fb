/*
 * Count-task callback that stores the server call and message counts on the fragment, then updates
 * the messages slide (view 5) and the call-log slide (view 6) when asked to. For each requested
 * slide, a count of zero or less with showOnNoData set shows the fixed message and icon given at
 * construction. Otherwise it builds a server-versus-local summary with an icon from access$5700,
 * replaced by ic_00bd when that sync setting is off. All view changes are posted to the UI thread
 * through the SlidesHomeScreenFragment$6$n runnables.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MMCountTask$MMCountData;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

class SlidesHomeScreenFragment$6 extends AbstractListGuiCallback {
    final boolean callLogs;
    final String message;
    final boolean messages;
    final int statusIcon;
    final SlidesHomeScreenFragment fragment;
    final boolean showOnNoData;

    SlidesHomeScreenFragment$6(SlidesHomeScreenFragment fragment, Log log, boolean messages, boolean showOnNoData, String message, int statusIcon, boolean callLogs) {
        super(log);
        this.fragment = fragment;
        this.messages = messages;
        this.showOnNoData = showOnNoData;
        this.message = message;
        this.statusIcon = statusIcon;
        this.callLogs = callLogs;
    }

    @Override
    public final void onResult(Object result) {
        int disabledIcon = R.drawable.ic_00bd;
        MMCountTask$MMCountData countData = (MMCountTask$MMCountData) result;
        this.fragment.mLog.d("SlidesHomeScreenFragment", "countTask response: %s", countData);
        // The counts are logged before this check, so a late response is still traced.
        if (this.fragment.getActivity() == null) {
            this.fragment.mLog.debug("SlidesHomeScreenFragment", "activity is null,return");
            return;
        }
        // The counts are stored before either slide is drawn, so they update even when both slide
        // flags are false.
        this.fragment.callLogsBackedUpCount = countData.serverCallCount;
        this.fragment.messagesBackedUpCount = countData.serverMessageCount;
        int backupIconId;
        boolean messagesEnabled;
        String messages;
        if (this.messages) {
            // With showOnNoData false the summary is built even for a zero count.
            if (this.fragment.messagesBackedUpCount > 0 || !this.showOnNoData) {
                backupIconId = SlidesHomeScreenFragment.access$5700(this.fragment);
                messagesEnabled = this.fragment.mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync");
                messages = this.fragment.buildCountSummary(messagesEnabled, R.plurals.plural_000f, R.plurals.plural_0017, countData.serverMessageCount, countData.localMessageCount);
                if (!messagesEnabled) {
                    backupIconId = R.drawable.ic_00bd;
                }
                this.fragment.getActivity().runOnUiThread(new SlidesHomeScreenFragment$6$2(this, backupIconId, messages));
            } else {
                this.fragment.getActivity().runOnUiThread(new SlidesHomeScreenFragment$6$1(this));
                // Returning here also skips the call-log slide, even when callLogs is set.
                return;
            }
        }
        if (this.callLogs) {
            // Example: serverCallCount 0 with showOnNoData true shows the fixed message on view 6;
            // with showOnNoData false a summary with 0 backed up is built instead.
            if (this.fragment.callLogsBackedUpCount <= 0) {
                if (this.showOnNoData) {
                    this.fragment.getActivity().runOnUiThread(new SlidesHomeScreenFragment$6$3(this));
                    return;
                }
            }
            backupIconId = SlidesHomeScreenFragment.access$5700(this.fragment);
            // messagesEnabled and messages are reused here for the call-log setting and summary.
            messagesEnabled = this.fragment.mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync");
            messages = this.fragment.buildCountSummary(messagesEnabled, R.plurals.plural_0010, R.plurals.plural_0018, countData.serverCallCount, countData.localCallCount);
            if (!messagesEnabled) {
                backupIconId = disabledIcon;
            }
            this.fragment.getActivity().runOnUiThread(new SlidesHomeScreenFragment$6$4(this, backupIconId, messages));
        }
    }
}
