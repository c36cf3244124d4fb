/*
 * Edits the sync interval stored under "sync.interval.seconds". onCreateView maps the helper's
 * current value in seconds onto one of three radio buttons, and onOk maps the checked button back
 * to seconds, writes it to the settings provider and then notifies the host's settings fragment.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class SettingsIntervalDialog extends AbsSettingsDialogFragment<NabSettingsActivity> {
    private static final String TAG = "SettingsIntervalDialog";

    RadioGroup group;
    @Inject
    BaseActivityUtils mBaseActivityUtils;

    @Inject
    Log mLog;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    public SettingsIntervalDialog() {
        super();
    }

    public SettingsIntervalDialog(String title) {
        super(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_interval_menu, container, false);

        if (mBaseActivityUtils.isLargeScreen()) {
            v.findViewById(R.id.id_02c8).setVisibility(View.VISIBLE);
        }

        group = (RadioGroup) v.findViewById(R.id.setting_interval_radio_group);
        // Read through the pref helper, whereas onOk writes straight to the settings table.
        int currentValue = mSyncConfigurationPrefHelper.getSyncIntervalSeconds();

        mLog.e(TAG, "interval = %d", currentValue);

        int buttonId;
        // Only 3600, 86400 and -86400 have their own buttons; e.g. a stored 7200 falls to default
        // and shows radioInterval_00 checked.
        switch (currentValue) {
            // 1 hour
            case 3600:
                buttonId = R.id.radioInterval_00;
                break;
            // 1 day
            case 86400:
                buttonId = R.id.radioInterval_02;
                break;
            case -86400:
                buttonId = R.id.radioInterval_03;
                break;
            // everything else = 1 hour.
            default:
                buttonId = R.id.radioInterval_00;
                break;
        }

        // The group must contain the chosen id, or rb is null and setChecked fails.
        RadioButton rb = (RadioButton) group.findViewById(buttonId);
        rb.setChecked(true);

        if (!getShowsDialog()) {
            v.findViewById(R.id.footer_local_option).setVisibility(View.VISIBLE);
            v.findViewById(android.R.id.button1).setOnClickListener(this);
            v.findViewById(android.R.id.button2).setOnClickListener(this);
        }
        return v;

    }

    @Override
    public void onOk() {
        ContentValues values = new ContentValues();
        values.put("name",
                "sync.interval.seconds");
        // Stays -1 when no button is checked, and that value is then written.
        int interval = -1;
        int checkedId = group.getCheckedRadioButtonId();

        if (checkedId == R.id.radioInterval_00) {
            interval = 3600;
        } else if (checkedId == R.id.radioInterval_02) {
            interval = 86400;
        } else if (checkedId == R.id.radioInterval_03) {
            interval = -86400;
        }
        Integer settingVal = Settings$SettingsTable.getIntSetting(mActivity.getContentResolver(),
                "sync.interval.seconds");
        // A null read means no row exists yet, so createOrUpdateSetting adds it; otherwise the row
        // is updated by name with both name and value in the ContentValues.
        if (settingVal == null) {
            ContentProviderUtils.createOrUpdateSetting(mActivity.getContentResolver(),
                    "sync.interval.seconds", interval);
        } else {
            values.put("value", interval);
            int result = Settings$SettingsTable.updateSettingByName(mActivity.getContentResolver(),
                    "sync.interval.seconds", values);
            mLog.e(TAG, "result = %d - (%s)", result, values);
        }

        // Runs after the write has been issued.
        mActivity.getSettingsFragment().onIntervalSettingUpdated();
        // Embedded mode stays visible after saving.
        if (getShowsDialog()) {
            dismiss();
        }
    }
}
