/*
 * Shows the backup summary for either messages or call logs, chosen by the "adapter_type" intent
 * extra, with the last backup time and backed-up count taken from intent extras. The activity
 * registers itself as a shared-preference listener in onCreate and unregisters in onDestroy. While
 * it is registered, a change to the last-sync key that matches this screen's type starts an
 * MMCountTask. That task's callback rewrites the count text from the server counts and rereads the
 * new sync time from preferences. The options menu is handled by the injected sync-all helper
 * first, then by the help item.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MMCountTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MMCountTask$MMCountData;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.util.SyncAllNowMenuHelper;

import java.util.Date;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class ItemsBackupScreenActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Constants {

    /**
     * Only "MESSAGES" and "CALL_LOGS" change behaviour; any other value, including null, leaves
     * the title, image and time untouched, and makes preference changes do nothing.
     */
    String adapterType;
    @Inject
    MessageManager mMessageManager;
    @Inject
    SyncAllNowMenuHelper mSyncAllNowMenuHelper;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    DialogFactory mDialogFactory;
    @Inject
    Converter mConvert;
    @Inject
    MMCountHandler mMMCountHandler;
    /**
     * Milliseconds taken from the intent; 0 means no backup time is shown.
     */
    private long timestamp;
    private long backedUpCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.items_backup_screen);
        enableSlidingMenu(-1);
        // Every preference write after this point calls onSharedPreferenceChanged, until onDestroy
        // unregisters this listener.
        mPreferencesEndPoint.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        ImageView expandedImage = (ImageView) findViewById(R.id.over_view_image);
        TextView navSelCVText = (TextView) findViewById(R.id.cat_view_title);
        timestamp = getIntent().getLongExtra("mms_items_timestamp", 0);
        // The count is read as an int extra and widened into the long field; a missing extra gives
        // 0.
        backedUpCount = getIntent().getIntExtra("mms_items_backedup_count", 0);
        adapterType = getIntent().getStringExtra("adapter_type");
        if ("MESSAGES".equals(adapterType)) {
            setActionBarTitle(R.string.mms_items_backup_msg);
            expandedImage.setImageResource(R.drawable.ic_popup_reminder_sms);
            navSelCVText.setText(R.string.messages_backup);
        } else if ("CALL_LOGS".equals(adapterType)) {
            setActionBarTitle(R.string.call_item_backup_msg);
            expandedImage.setImageResource(R.drawable.ic_popup_notify_call_log);
            navSelCVText.setText(R.string.call_logs_backup);
        }
        // With a timestamp of 0, formatTimestamp returns "", so the time label is hidden.
        showLastSync(timestamp);
        boolean isCallLog = "CALL_LOGS".equals(adapterType);
        TextView callLogBackupInfo = (TextView) findViewById(R.id.backup_description);
        // Any type other than CALL_LOGS, null included, uses the message string; the count fills
        // its format argument.
        callLogBackupInfo.setText(getString(isCallLog ? R.string.call_logs :
                R.string.stats_messages, backedUpCount));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ("MESSAGES".equals(adapterType)) {
            mClientAnalytics.trackState("Messages");
        } else if ("CALL_LOGS".equals(adapterType)) {
            mClientAnalytics.trackState("CallLogs");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The sync state is refreshed before the items are updated, so the menu shows whether a
        // sync is running right now.
        mSyncAllNowMenuHelper.refreshSyncInProgress();
        mSyncAllNowMenuHelper.updateMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The helper gets the first chance at the item; if it consumes it, neither the help item
        // nor super is reached.
        if (mSyncAllNowMenuHelper.onMenuItemSelected(this, item)) {
            return true;
        }
        int id = item.getItemId();

        if (id == R.id.action_help) {
            startActivity(new Intent(this, HelpActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both known types format the time the same way; for any other type nothing is written and the
     * layout defaults stay.
     */
    private void showLastSync(long timestamp) {
        if ("MESSAGES".equals(adapterType)) {
            showBackupTime(formatTimestamp(timestamp));
        } else if ("CALL_LOGS".equals(adapterType)) {
            showBackupTime(formatTimestamp(timestamp));
        }
    }

    private void showBackupTime(String timestamp) {
        TextView backUpTimeLabel = (TextView) findViewById(R.id.backup_time_label);
        TextView backUpTimeValue = (TextView) findViewById(R.id.backup_time);
        if (TextUtils.isEmpty(timestamp)) {
            // INVISIBLE hides the label but keeps its space in the layout; the value view is still
            // set, to empty text.
            backUpTimeLabel.setVisibility(View.INVISIBLE);
        } else {
            backUpTimeLabel.setVisibility(View.VISIBLE);
        }
        backUpTimeValue.setText(timestamp);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If the injected endpoint is null, unregistering is skipped.
        if (mPreferencesEndPoint != null) {
            mPreferencesEndPoint.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Returns "" in two cases: formatting throws (the stack trace is printed), or the timestamp is
     * 0. A timestamp of 0 would otherwise show as the start of the epoch.
     */
    private String formatTimestamp(long timestamp) {
        Date date = new Date(timestamp);

        String lastUpdateTimeFormatted = "";
        try {
            lastUpdateTimeFormatted = mConvert.formatDate(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (timestamp == 0) {
            lastUpdateTimeFormatted = "";
        }
        return lastUpdateTimeFormatted;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The changed key must match this screen's type; for example, a call-log sync key change
        // on the messages screen is ignored.
        if (("call_logs_last_sync_key".equals(key) && "CALL_LOGS".equals(adapterType))
                || ("message_last_sync_key".equals(key) && "MESSAGES".equals(adapterType))) {
            new MMCountTask(mLog, mMessageManager, mMMCountHandler, new AbstractListGuiCallback(mLog) {
                @Override
                public final void onResult(Object data) {
                    // The result is cast to MMCountData with no check; a different type would
                    // throw here.
                    MMCountTask$MMCountData mmCountData = (MMCountTask$MMCountData) data;
                    mLog.debug("ItemsBackupScreenActivity", "onSuccess.called");
                    TextView callLogBackupInfo = (TextView) findViewById(R.id.backup_description);
                    long newTimestamp = 0;
                    if ("CALL_LOGS".equals(adapterType)) {
                        callLogBackupInfo.setText(getString(R.string.call_logs, mmCountData.serverCallCount));
                        // The time is reread from preferences with a default of 0, not taken from
                        // the count data.
                        newTimestamp = mPreferencesEndPoint.getLong("call_logs_last_sync_key", 0L);
                    } else if ("MESSAGES".equals(adapterType)) {
                        callLogBackupInfo.setText(getString(R.string.stats_messages, mmCountData.serverMessageCount));
                        newTimestamp = mPreferencesEndPoint.getLong("message_last_sync_key", 0L);
                    }
                    // A stored value of 0 keeps the time already shown instead of blanking it.
                    if (newTimestamp != 0) { // valid newTimestamp
                        showLastSync(newTimestamp);
                    }
                }

            }).execute();
        }
    }
}
