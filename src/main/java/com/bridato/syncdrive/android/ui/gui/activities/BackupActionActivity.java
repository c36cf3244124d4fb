/*
 * Shows a dialog for one kind of content: a title naming the kind, a checkbox mirroring that
 * kind's sync setting, and OK and cancel buttons. getSettingName maps adapter_type to a setting
 * key. isBackupEnabled reads that key to seed the checkbox, and setBackupEnabled writes it on each
 * toggle. OK forces the setting on, starts a backup through SyncUtils and closes; other buttons
 * just close. Subclasses can set adapter_type in the intent before onCreate or adjust the views
 * after it.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.BackupActionView;

import javax.inject.Inject;

/**
 * Opened for a kind of content ("adapter_type": PICTURE, MOVIE, SONG, DOCUMENT, CONTACTS,
 * MESSAGES, CALL_LOGS) whose backup is off: the user turns its automatic backup on, and "back up
 * now" starts a backup at once.
 */
public class BackupActionActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "gui.activities.BackupActionActivity";

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    @Inject
    SyncUtils mSyncUtils;

    /**
     * Read once in onCreate, and every kind-dependent lookup keys off it; it is null when the
     * intent lacks the extra.
     */
    protected String adapterType;
    protected BackupActionView backupActionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        adapterType = getIntent().getStringExtra("adapter_type");
        setContentView(R.layout.backup_action_activity);

        backupActionView = (BackupActionView) findViewById(R.id.backup_action_view);
        // getTypeName runs only after adapterType is set, so the title can name the kind.
        backupActionView.getTitleView().setText(getString(R.string.backup_action_title, getTypeName()));
        backupActionView.getSubtitleView().setText(R.string.backup_action_subtitle);
        CheckedTextView checkedView = backupActionView.getCheckedView();
        checkedView.setText(R.string.backup_action_checked);
        // The checkbox starts from the stored setting, so reopening the screen shows the current
        // state.
        checkedView.setChecked(isBackupEnabled());
        checkedView.setOnClickListener(this);

        findViewById(R.id.dialog_button_positive).setOnClickListener(this);
        findViewById(R.id.dialog_button_negative).setOnClickListener(this);
    }

    /**
     * The name shown for the kind of content.
     */
    protected String getTypeName() {
        if ("CONTACTS".equals(adapterType)) {
            return getString(R.string.contacts);
        } else if ("SONG".equals(adapterType)) {
            return getString(R.string.music);
        }
        // Other kinds show their key lower-cased; for example PICTURE becomes picture. A missing
        // type gives an empty name.
        return adapterType != null ? adapterType.toLowerCase() : "";
    }

    /**
     * The sync setting that turns the backup of the content on, or null for an unknown kind.
     */
    protected final String getSettingName() {
        // isBackupEnabled and setBackupEnabled both treat the null result as nothing to read or
        // write.
        if ("PICTURE".equals(adapterType)) {
            return "photos.sync";
        } else if ("MOVIE".equals(adapterType)) {
            return "videos.sync";
        } else if ("SONG".equals(adapterType)) {
            return "music.sync";
        } else if ("DOCUMENT".equals(adapterType)) {
            return "document.sync";
        } else if ("CONTACTS".equals(adapterType)) {
            return "contacts.sync";
        } else if ("MESSAGES".equals(adapterType)) {
            return "messages.sync";
        } else if ("CALL_LOGS".equals(adapterType)) {
            return "calllogs.sync";
        }
        return null;
    }

    private boolean isBackupEnabled() {
        String setting = getSettingName();
        // The null check short-circuits, so an unknown kind reads as off without touching the
        // preferences.
        return setting != null && mSyncConfigurationPrefHelper.isSettingEnabled(setting);
    }

    private void setBackupEnabled(boolean enabled) {
        String setting = getSettingName();
        if (setting != null) {
            mLog.debug(TAG, "setBackupEnabled(%s, %b)", setting, enabled);
            mSyncConfigurationPrefHelper.setSettingEnabled(setting, enabled);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (v == backupActionView.getCheckedView()) {
            CheckedTextView checkedView = (CheckedTextView) v;
            // toggle flips the visible state first, and that new checked state is what gets
            // stored.
            checkedView.toggle();
            setBackupEnabled(checkedView.isChecked());
        } else if (id == R.id.dialog_button_positive) {
            // OK turns the setting on even if the checkbox was left unchecked, and only then
            // starts the backup.
            setBackupEnabled(true);
            // A manual backup; over mobile data the user is asked first.
            mSyncUtils.startBackup(this, 1);
            finish();
        } else {
            // The negative button and any other clicked view close the dialog without changing the
            // setting.
            finish();
        }
    }
}
