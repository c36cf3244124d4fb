/*
 * Runnable posted by showErrorDialog, so the error dialog is built on the UI thread after any
 * progress dialog is dismissed. Its cancelable flag decides whether the warning gets listeners
 * that call finishAllActivities2 on OK or cancel; without them, nothing here closes the activity.
 */
package com.bridato.syncdrive.android.ui.tariffs;

import android.content.DialogInterface;

class TariffsActivity$3 implements Runnable {
    final boolean cancelable;
    final String code;
    final String msg;
    final TariffsActivity activity;

    TariffsActivity$3(TariffsActivity tariffsActivity, boolean z, String str, String str2) {
        this.activity = tariffsActivity;
        this.cancelable = z;
        this.msg = str;
        this.code = str2;
    }

    @Override
    public void run() {
        DialogInterface.OnClickListener okListener = null;
        this.activity.dismissProgressDialog();
        DialogInterface.OnCancelListener cancelListener = null;
        // When true, which is the stayOnActivity argument of showErrorDialog, both OK and cancel
        // close the activities.
        if (this.cancelable) {
            okListener = new TariffsActivity$3$1(this);
            cancelListener = new TariffsActivity$3$2(this);
        }
        // msg is shown as the title and code as the body of the warning.
        this.activity.showWarningDialog(this.msg, this.code, okListener, cancelListener);
    }
}
