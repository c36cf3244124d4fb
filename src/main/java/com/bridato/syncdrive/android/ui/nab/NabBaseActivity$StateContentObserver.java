/*
 * Watches the settings table for provisioning state changes. A finished or failed state posts a
 * Runnable to the handler, and an in-progress state shows a progress dialog on the activity.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.database.ContentObserver;
import android.os.Handler;

import java.lang.ref.WeakReference;
import com.bridato.syncdrive.android.ui.R;

class NabBaseActivity$StateContentObserver extends ContentObserver {
    private final Handler handler;
    /**
     * Held weakly so a registered observer does not keep the activity alive; onChange does nothing
     * once the reference is cleared.
     */
    private final WeakReference<NabBaseActivity> activityRef;

    NabBaseActivity$StateContentObserver(Handler handler, NabBaseActivity activity) {
        super(handler);
        this.handler = handler;
        this.activityRef = new WeakReference<NabBaseActivity>(activity);
    }

    @Override
    public void onChange(boolean selfChange) {
        NabBaseActivity activity = this.activityRef.get();
        if (activity != null) {
            boolean provisioned = activity.mNabUtil.isStateProvisioned();
            if (provisioned || activity.mNabUtil.isStateProvisioningError()) {
                this.handler.post(new NabBaseActivity$StateContentObserver$1(this, activity, provisioned));
            } else if (activity.mNabUtil.isStateProvisioningInProgress()) {
                // Called directly rather than posted. showProgressDialog replaces any dialog that
                // is already showing.
                activity.showProgressDialog(activity.getString(R.string.client_state_in_provsioning_progressdialog_message));
            }
        }
    }
}
