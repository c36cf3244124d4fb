/*
 * Switches the "is.wifi.on" setting between 1 and 0 with two radio buttons, reading it from and
 * writing it to the settings provider. onCreateView checks the button matching the stored value,
 * and onOk writes the choice back, inserting the row when the update touches none, then notifies
 * the host's settings fragment.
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
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class SettingsNetworkDialog extends AbsSettingsDialogFragment<NabSettingsActivity> {
    RadioGroup group;
    @Inject
    BaseActivityUtils mBaseActivityUtils;

    public SettingsNetworkDialog() {
        super();
    }

    public SettingsNetworkDialog(String title) {
        super(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.setting_network_menu, container, false);

        if (mBaseActivityUtils.isLargeScreen()) {
            rootview.findViewById(R.id.id_02cf).setVisibility(View.VISIBLE);
        }
        group = (RadioGroup) rootview.findViewById(R.id.setting_network_radio_group);

        Integer val = Settings$SettingsTable.getIntSetting(mActivity.getContentResolver(),
                "is.wifi.on");
        int buttonId = -1;
        // Only a stored 1 checks radioNetwork_01; a missing row or any other value checks
        // radioNetwork_02.
        if (val != null && val.intValue() == 1)
            buttonId = R.id.radioNetwork_01;
        else
            buttonId = R.id.radioNetwork_02;

        RadioButton rb = (RadioButton) group.findViewById(buttonId);

        rb.setChecked(true);

        if (!getShowsDialog()) {
            rootview.findViewById(R.id.footer_local_option).setVisibility(View.VISIBLE);

            rootview.findViewById(android.R.id.button1).setOnClickListener(this);
            rootview.findViewById(android.R.id.button2).setOnClickListener(this);
        }
        return rootview;
    }

    @Override
    public void onOk() {
        ContentValues values = new ContentValues();
        values.put("name",
                "is.wifi.on");
        // If neither button is checked, values holds only the name, so the update or insert
        // carries no value column.
        int checkedId = group.getCheckedRadioButtonId();
        if (checkedId == R.id.radioNetwork_01)
            values.put("value", 1);
        else if (checkedId == R.id.radioNetwork_02)
            values.put("value", 0);
        // A missing row (the settings were reset) is inserted.
        if (Settings$SettingsTable.updateSettingByName(mActivity.getContentResolver(),
                "is.wifi.on", values) == 0)
            mActivity.getContentResolver().insert(Settings$SettingsTable.CONTENT_URI, values);
        // The fragment is notified only when present; the write above happens either way.
        if(mActivity.getSettingsFragment()!=null){
            mActivity.getSettingsFragment().onNetworkSettingUpdated();
        }

        // Embedded mode stays visible after saving.
        if (getShowsDialog()) {
            dismiss();
        }
    }
}
