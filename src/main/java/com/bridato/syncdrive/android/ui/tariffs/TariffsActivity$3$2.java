/*
 * Handles cancelling a cancelable error dialog from TariffsActivity$3 the same way as OK, by
 * calling finishAllActivities2.
 */
package com.bridato.syncdrive.android.ui.tariffs;

import android.content.DialogInterface;

class TariffsActivity$3$2 implements DialogInterface.OnCancelListener {
    final TariffsActivity$3 dialogRunnable;

    TariffsActivity$3$2(TariffsActivity$3 tariffsActivity$3) {
        this.dialogRunnable = tariffsActivity$3;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.dialogRunnable.activity.finishAllActivities2();
    }
}
