/*
 * When the user confirms the after-payment warning, starts AtpAuthActivity with the opco and
 * password that this activity was launched with, marks the launch as in-app native registration,
 * and then finishes TariffsActivity.
 */
package com.bridato.syncdrive.android.ui.tariffs;

import android.content.DialogInterface;
import android.content.Intent;

import com.bridato.syncdrive.android.ui.atp.AtpAuthActivity;

class TariffsActivity$4$1 implements DialogInterface.OnClickListener {
    final TariffsActivity$4 dialogRunnable;

    TariffsActivity$4$1(TariffsActivity$4 tariffsActivity$4) {
        this.dialogRunnable = tariffsActivity$4;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TariffsActivity tariffsActivity = this.dialogRunnable.activity;
        Intent intent = new Intent(tariffsActivity, AtpAuthActivity.class);
        // Both values are copied from this activity's launching intent, so they arrive as null if
        // the caller did not supply them.
        intent.putExtra("lastSelectedOpco", this.dialogRunnable.activity.getIntent().getStringExtra("lastSelectedOpco"));
        intent.putExtra("userPassword", this.dialogRunnable.activity.getIntent().getStringExtra("userPassword"));
        intent.putExtra("isInAppNativeRegistration", true);
        intent.setFlags(1879048192);
        tariffsActivity.startActivity(intent);
        // finish closes only this activity, unlike the cancel path, which calls
        // finishAllActivities2.
        this.dialogRunnable.activity.finish();
    }
}
