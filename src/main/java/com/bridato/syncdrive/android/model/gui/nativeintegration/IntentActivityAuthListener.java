/*
 * Callbacks made to the waiting screen: success, failure with the stage reached, read-only access,
 * or a request to close the app.
 */
package com.bridato.syncdrive.android.model.gui.nativeintegration;

import com.bridato.syncdrive.android.model.Constants;

/**
 * The screen that waits for the sign-in run of the IntentActivityManager and learns its outcome.
 */
public interface IntentActivityAuthListener {

    void onAuthSucceed();

    /**
     * The stage reached (offline-only when the saved configuration allows it) and whether the
     * client configuration changed during the run.
     */
    void onAuthFailed(Constants.AuthResponseStage authResponseStage, boolean clientConfigChanged);

    /**
     * Only read-only (offline) access is possible; true when this follows a configuration change
     * rather than the sign-in run.
     */
    void onAuthReadOnly(boolean afterConfigChange);

    /**
     * Asks the screen to shut the app down.
     */
    void closeApp();
}
