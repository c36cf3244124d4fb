/*
 * Sixteen getters expose the action strings the manager recognises, and isAllowedAction filters
 * incoming actions. The remaining calls start, cancel and reset the sign-in and report its state
 * to one listener.
 */
package com.bridato.syncdrive.android.model.gui.nativeintegration;

import android.content.Intent;

import com.bridato.syncdrive.android.model.Constants;

/**
 * Signs the user in for an incoming intent and then routes the intent to the screen its action
 * names; keeps the stage the sign-in reached (all pass, offline only, all blocked).
 */
public interface IntentActivityManager {

    String getContactsAction();

    String getPicturesAction();

    String getPicturesCategoryAction();

    String getMusicAction();

    String getPlayNowAction();

    String getVideosAction();

    String getVideosCategoryAction();

    String getDocumentsAction();

    String getFilesAction();

    String getSettingsAction();

    String getAboutAction();

    String getUploadAction();

    String getAnonymousAction();

    String getMainAction();

    String getLastAction();

    String getShareAction();

    boolean isAllowedAction(String action);

    /**
     * Starts sign-in for the given intent; the outcome reaches the listener set through
     * setAuthListener.
     */
    void startAuthentication(Intent intent);

    void doAuthIfNeeded();

    void cancelAuth();

    void resetAuthState();

    void closeApp();

    void setAuthListener(IntentActivityAuthListener authListener);

    Constants.AuthResponseStage getAuthResponseStage();

    void setAuthResponseStage(Constants.AuthResponseStage authResponseStage);

    boolean isAuthInProgress();

    boolean isAuthAborted();

    boolean isAuthSucceeded();

    boolean isInitialSyncCompleted();

    /**
     * Whether the saved configuration allows the app to open offline.
     */
    boolean isOfflineModeAvailable();

    /**
     * Sets the flag that isClientConfigChanged reports.
     */
    void markClientConfigChanged();

    boolean isClientConfigChanged();
}
