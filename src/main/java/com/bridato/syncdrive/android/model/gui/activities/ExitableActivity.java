/*
 * Lets callers close the app's screens and reach the underlying Android Activity.
 */
package com.bridato.syncdrive.android.model.gui.activities;

import android.app.Activity;

/**
 * A top-level screen that can close itself and every other screen of the app.
 */
public interface ExitableActivity {

    void finishAllActivities2();

    Activity getActivity();
}
