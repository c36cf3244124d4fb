/*
 * Handles the OK click of a cancelable error dialog from TariffsActivity$3 by calling the
 * activity's finishAllActivities2.
 */
package com.bridato.syncdrive.android.ui.tariffs;

import android.content.DialogInterface;

class TariffsActivity$3$1 implements DialogInterface.OnClickListener {
    final TariffsActivity$3 dialogRunnable;

    TariffsActivity$3$1(TariffsActivity$3 tariffsActivity$3) {
        this.dialogRunnable = tariffsActivity$3;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialogRunnable.activity.finishAllActivities2();
    }
}
