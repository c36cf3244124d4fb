/*
 * Treats cancelling the after-payment warning as leaving the flow: it calls finishAllActivities2
 * instead of moving on to AtpAuthActivity.
 */
package com.bridato.syncdrive.android.ui.tariffs;

import android.content.DialogInterface;

class TariffsActivity$4$2 implements DialogInterface.OnCancelListener {
    final TariffsActivity$4 dialogRunnable;

    TariffsActivity$4$2(TariffsActivity$4 tariffsActivity$4) {
        this.dialogRunnable = tariffsActivity$4;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.dialogRunnable.activity.finishAllActivities2();
    }
}
