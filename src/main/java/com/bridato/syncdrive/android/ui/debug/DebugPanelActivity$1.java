/*
 * Validates the debug panel's done-button input. Both URL fields are read, and saving goes ahead
 * only when at least one is non-empty and each contains one of the two allowed host strings.
 * Otherwise an alert with the invalid-URL title is shown and nothing is saved.
 */
package com.bridato.syncdrive.android.ui.debug;

import android.app.AlertDialog;
import android.view.View;
import com.bridato.syncdrive.android.ui.R;

class DebugPanelActivity$1 implements View.OnClickListener {

    final DebugPanelActivity activity;

    DebugPanelActivity$1(DebugPanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String syncUrl = activity.syncUrlEditText.getText().toString();
        String wsgUrl = activity.wsgUrlEditText.getText().toString();
        if (((syncUrl.length() != 0 || wsgUrl.length() != 0) && (syncUrl.contains(activity.getString(R.string.debug_allowed_host_loopback)) || syncUrl.contains(activity.getString(R.string.debug_allowed_host_localhost)))) && (wsgUrl.contains(activity.getString(R.string.debug_allowed_host_loopback)) || wsgUrl.contains(activity.getString(R.string.debug_allowed_host_localhost)))) {
            // An empty sync URL is passed as null so saveSettings skips writing the sync.url row.
            if (syncUrl.length() == 0) {
                syncUrl = null;
            }
            DebugPanelActivity.saveSettings(activity, syncUrl, wsgUrl);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.syncUrlEditText.getContext());
        builder.setTitle(R.string.debug_invalid_url_title).setPositiveButton(R.string.button_ok, null).create().show();
    }
}
