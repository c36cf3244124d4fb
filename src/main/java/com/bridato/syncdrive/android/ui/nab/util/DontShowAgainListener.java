/*
 * A checkbox listener that saves the box's state as a shared preference.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * "Do not show again" checkbox of the contacts popup: stores the choice in ch_prefs.
 */
class DontShowAgainListener implements CompoundButton.OnCheckedChangeListener {
    final NabUiUtils owner;
    private final SharedPreferences sharedPreferences;

    DontShowAgainListener(NabUiUtils nabUiUtils, SharedPreferences sharedPreferences) {
        this.owner = nabUiUtils;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // commit writes at once on the calling thread; each toggle overwrites the value, so
        // unchecking stores false rather than removing the key.
        sharedPreferences.edit().putBoolean("DO_NOT_SHOW_CONTACTS_POPUP", isChecked).commit();
    }
}
