/*
 * Lets a list screen show or hide its loading indicator.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * A screen that shows that a list behind it is loading.
 */
public interface ProgressNotification {

    void showProgress();

    void hideProgress();
}
