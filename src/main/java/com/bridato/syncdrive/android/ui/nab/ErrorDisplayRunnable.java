/*
 * Hides the splash activity's first progress bar, if it has been looked up, and then shows the
 * error dialog for a sync-service exception. The splash activity's error handler runs it through
 * runOnUiThread.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.view.View;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;

class ErrorDisplayRunnable implements Runnable{

    final NabBaseSplashActivity activity;
    final ErrorDisplayer errorDisplayer;
    final NabException exception;

    ErrorDisplayRunnable(NabBaseSplashActivity activity, ErrorDisplayer errorDisplayer, NabException exception){
        this.activity = activity;
        this.errorDisplayer = errorDisplayer;
        this.exception = exception;
    }

    @Override
    public void run() {
        // progress_first is only assigned in resetApp() and launchHomeScreen(), so it can still be
        // null when an error arrives.
        if (activity.progress_first != null) {
            activity.progress_first.setVisibility(View.GONE);
        }
        errorDisplayer.showErrorDialog(exception);
    }
}
