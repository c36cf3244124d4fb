/*
 * Runs on the UI thread after a failed service call. It hides progress, forgets the entered
 * number, and then either offers an app reset or shows the error. It relies on errorDisplayer,
 * which onNabCallFail sets before posting this runnable.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.widget.Button;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.ui.R;

class WifiLoginFailureRunnable implements Runnable {
    final WifiLoginNabCallback callback;
    final NabException exception;

    WifiLoginFailureRunnable(WifiLoginNabCallback callback, final NabException exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public void run() {
        callback.activity.dismissProgressDialog();
        // With the number cleared, a later RESET_APP result on a phone falls back to the device
        // number.
        callback.activity.manualDeviceMdn = null;
        // For this code the user gets a warning naming the device's own number, with a reset
        // option, instead of the usual error dialog.
        if (exception.getErrorCode() == 15) {
            callback.activity.showAlertDialog(callback.activity
                                                      .getString(R.string.app_set_up_for_number_format, callback.activity.mNabUtil.getDisplayMdn(callback.activity.mNabUtil
                                                                                                                                                         .getDeviceMdn())), new ResetAppClickListener(this));

        } else {
            Button signInButton = (Button) callback.activity.findViewById(R.id.btn_sign_in);
            if (signInButton != null) {
                // Re-enabled so the user can try again; MdnChangeClickListener disables it before
                // a reset.
                signInButton.setEnabled(true);
            }
            callback.activity.errorDisplayer.showErrorDialog(exception);
        }
    }
}
