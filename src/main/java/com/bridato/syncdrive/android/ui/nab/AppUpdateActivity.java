/*
 * Shows one update dialog over an otherwise empty screen and finishes once the user leaves it, by
 * either button or by cancelling. onCreate works out the address first and captures it in a final
 * local for the positive button. It then builds the dialog through the shared dialog factory and
 * shows it; onDestroy dismisses the same dialog through that factory. openUpdate hands the address
 * to whatever app can view it, and only logs when there is nothing to open.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;

/**
 * The update screen (action "updateScreen"): tells the user a new version is available and opens
 * the update address (the "failure.updUrl" extra, else the one stored by the last update check).
 * With "mandatory_update" the dialog can only be left through its buttons, and not updating ends
 * the screen the same way.
 */
public class AppUpdateActivity extends NabBaseActivity {

    /**
     * Kept so onDestroy can dismiss the dialog that onCreate showed.
     */
    private CustomAlertDialog updateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean mandatory = getIntent().getBooleanExtra("mandatory_update", false);
        String url = getIntent().getStringExtra("failure.updUrl");
        // An empty extra counts as missing, so an empty string never hides the stored address.
        if (TextUtils.isEmpty(url)) {
            url = getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getString("failure.updUrl", null);
        }
        // Copied to a final local because the anonymous listener below can only capture final
        // values.
        final String updateUrl = url;

        DialogDetails details = new DialogDetails(this, DialogDetails.MessageType.INFORMATION,
                getString(R.string.update_notification_title), getString(R.string.newVersionAvailable),
                getString(R.string.lbl_app_content_update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before finishing so it is not left on a
                        // finishing activity. The update is attempted even with an empty address;
                        // openUpdate then only logs.
                        dialog.dismiss();
                        openUpdate(updateUrl);
                        finish();
                    }
                }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        updateDialog = mDialogFactory.createDialog(details);
        updateDialog.setOwnerActivity(this);
        // When the update is mandatory, back cannot cancel. Touching outside never cancels in
        // either case, so when it is optional only the back key reaches the cancel listener.
        updateDialog.setCancelable(!mandatory);
        updateDialog.setCanceledOnTouchOutside(false);
        // Cancelling ends the screen as the cancel button does, so the activity never stays open
        // without its dialog.
        updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mDialogFactory.showDialog(this, updateDialog);
    }

    final void openUpdate(String updateUrl) {
        // A null or empty address returns after a warning, and the caller still finishes the
        // screen.
        if (TextUtils.isEmpty(updateUrl)) {
            mLog.warning("AppUpdateActivity", "no update address");
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
        } catch (ActivityNotFoundException e) {
            mLog.warning("AppUpdateActivity", "nothing opens %s", updateUrl);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the superclass teardown so the dialog window does not outlive the
        // activity.
        mDialogFactory.dismissDialog(this, updateDialog);
        super.onDestroy();
    }

    @Override
    public void initView() {
    }
}
