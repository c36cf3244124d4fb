/*
 * Runnable run after a successful order: it dismisses the progress dialog and shows the
 * after-payment warning. Its OK opens AtpAuthActivity through TariffsActivity$4$1, and cancelling
 * it closes all activities through TariffsActivity$4$2.
 */
package com.bridato.syncdrive.android.ui.tariffs;

import com.bridato.syncdrive.android.ui.R;

class TariffsActivity$4 implements Runnable {
    final TariffsActivity activity;

    TariffsActivity$4(TariffsActivity tariffsActivity) {
        this.activity = tariffsActivity;
    }

    @Override
    public void run() {
        this.activity.dismissProgressDialog();
        TariffsActivity$4$1 okListener = new TariffsActivity$4$1(this);
        TariffsActivity$4$2 cancelListener = new TariffsActivity$4$2(this);
        this.activity.showWarningDialog(this.activity.getString(R.string.error_afterpayment_msg), this.activity.getString(R.string.error_afterpayment_msg_2), okListener, cancelListener);
    }
}
