/*
 * Shows an AppConfigurationSettingsFragment as the whole window's content, placed directly into
 * android.R.id.content with no layout of its own.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment;

/**
 * The app configuration settings on a phone (on a tablet they show beside the settings list):
 * the app's system sync settings and its reset.
 */
public class AppConfigurationSetting extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getExited()) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The fragment is only added when none is there yet, so an instance restored after a
        // configuration change is not replaced by a fresh copy.
        if (!(fragment instanceof AppConfigurationSettingsFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AppConfigurationSettingsFragment()).commit();
        }
    }
}
