/*
 * onCreate builds a one-button success dialog from the full terms text held by
 * LargeStringTransaction and shows it through the dialog factory. The screen finishes on OK or on
 * cancel, and onDestroy dismisses the dialog through the same factory.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.content.DialogInterface;
import android.os.Bundle;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.nab.util.LargeStringTransaction;

/**
 * Shown once the user accepted the program: confirms it with the program's full terms; OK closes
 * the screen.
 */
public class ReedemNow extends NabBaseActivity {

    /**
     * Kept so onDestroy can dismiss the dialog that onCreate showed.
     */
    private CustomAlertDialog redeemDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogInterface.OnClickListener close = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        DialogDetails details = new DialogDetails(this, DialogDetails.MessageType.SUCCESS,
                getString(R.string.app_expired_text), LargeStringTransaction.getToc_text_full(),
                getString(R.string.ok_string), close, null, null);
        redeemDialog = mDialogFactory.createDialog(details);
        redeemDialog.setOwnerActivity(this);
        // Cancelling the dialog, for example with back, finishes the screen just as OK does.
        redeemDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        mDialogFactory.showDialog(this, redeemDialog);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window does not outlive the activity.
        mDialogFactory.dismissDialog(this, redeemDialog);
        super.onDestroy();
    }

    @Override
    public void initView() {
    }
}
