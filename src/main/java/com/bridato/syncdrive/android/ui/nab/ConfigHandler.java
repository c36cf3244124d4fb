/*
 * Runs on the looper of the thread that creates it and turns the two download outcomes into calls
 * on the splash activity.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.os.Handler;
import android.os.Message;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;

import java.lang.ref.WeakReference;

/**
 * Receives the result of the splash screen's global config download: message 0 goes on with the
 * sign-up (onConfigDownloadSuccess), message 1 shows the network error. The activity is held
 * weakly, so a late result for a finished screen is dropped.
 */
class ConfigHandler extends Handler {
    /**
     * Held weakly so a pending message does not keep a closed splash screen in memory.
     */
    private final WeakReference<NabBaseSplashActivity> activityRef;

    ConfigHandler(NabBaseSplashActivity activity) {
        activityRef = new WeakReference<NabBaseSplashActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        NabBaseSplashActivity activity = activityRef.get();
        // A collected or finishing activity drops the message, so no next step or dialog starts on
        // a screen that is going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        switch (msg.what) {
            case 0: // global config loaded
                activity.onConfigDownloadSuccess();
                break;
            case 1: // download failed
                // Failure is reported as a NabException with code 5, through the activity's shared
                // error display.
                activity.handleAnyNabExceptionAndDisplayErrorMessage(new NabException(5));
                break;
            // Any other message code is ignored.
            default:
                break;
        }
    }
}
