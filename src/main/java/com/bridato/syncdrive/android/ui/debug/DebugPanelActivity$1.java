package com.bridato.syncdrive.android.ui.debug;

import android.app.AlertDialog;
import android.view.View;

class DebugPanelActivity$1 implements View.OnClickListener {

    final DebugPanelActivity activity;

    DebugPanelActivity$1(DebugPanelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String syncUrl = activity.syncUrlEditText.getText().toString();
        String wsgUrl = activity.wsgUrlEditText.getText().toString();
        // Both URLs must contain one of the two allowed strings; with an empty sync URL this test
        // fails, so the null below is only reached if an allowed string is itself empty.
        if (((syncUrl.length() != 0 || wsgUrl.length() != 0) && (syncUrl.contains(activity.getString(2131297039)) || syncUrl.contains(activity.getString(2131297040)))) && (wsgUrl.contains(activity.getString(2131297039)) || wsgUrl.contains(activity.getString(2131297040)))) {
            if (syncUrl.length() == 0) {
                syncUrl = null;
            }
            DebugPanelActivity.saveSettings(activity, syncUrl, wsgUrl);
            return;
        }
        // Any rejected input shows a dialog and keeps the panel open, saving nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.syncUrlEditText.getContext());
        builder.setTitle(2131297041).setPositiveButton(2131296584, null).create().show();
    }
}
