/*
 * Builds the app configuration settings screen from one layout and picks one of two variants by
 * environment. When the app sits in system space on Ice Cream Sandwich or later, the reset and
 * clean-database sections are made visible, and the text is left as the layout defines it.
 * Otherwise the wifi sync, auto sync, content update and reset labels are rewritten with their
 * off-status strings.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;

import javax.inject.Inject;
import com.bridato.syncdrive.android.ui.R;

public class AppConfigurationSettingsFragment extends AbstractBaseFragment {
    
    /**
     * Filled by the base class's onAttach injection, so it is null before the fragment is
     * attached.
     */
    @Inject
    NabUiUtils mNabUiUtils;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container the fragment builds no view and returns null.
        if(container == null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.app_configuration_settings_layout, null);

        TextView wifiSyncSettingsLabel = (TextView)rootView.findViewById(R.id.wifi_sync_settings);
        TextView wifiSyncSettingsStatus = (TextView)rootView.findViewById(R.id.wifi_sync_settings_status);
        TextView autoSync = (TextView)rootView.findViewById(R.id.auto_sync);
        TextView autoSyncStatus = (TextView)rootView.findViewById(R.id.auto_sync_status);
        TextView contentUpdate = (TextView)rootView.findViewById(R.id.content_update);
        TextView lblContentUpdateText = (TextView)rootView.findViewById(R.id.content_status);
        TextView initializeApp = (TextView)rootView.findViewById(R.id.initialize_app);
        LinearLayout resetApp = (LinearLayout)rootView.findViewById(R.id.reset_app);
        LinearLayout cleanDb = (LinearLayout)rootView.findViewById(R.id.clean_db);
        // Both conditions must hold; an app in system space on an older platform version still
        // gets the rewritten labels.
        if(mNabUiUtils.isAppInSystemSpace(getActivity().getApplicationContext())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            resetApp.setVisibility(View.VISIBLE);
            cleanDb.setVisibility(View.VISIBLE);
        } else {
            // In this branch resetApp and cleanDb keep whatever visibility the layout gives them.
            wifiSyncSettingsLabel.setText(getString(R.string.wifi_sync_configuration));
            wifiSyncSettingsStatus.setText(getString(R.string.app_configuration_wifi_sync_off_status));
            autoSync.setText(getString(R.string.auto_sync_configuration));
            autoSyncStatus.setText(getString(R.string.app_configuration_auto_sync_off_status));
            contentUpdate.setText(getString(R.string.lbl_app_content_update));
            lblContentUpdateText.setText(getString(R.string.lbl_app_content_update_text));
            initializeApp.setText(getString(R.string.lbl_reset_app));
        }
        
        return rootView;
    }

}
