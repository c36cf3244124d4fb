/*
 * Declares two yes-or-no lifecycle queries that the implementing activity answers for a fragment.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

/**
 * Lets a fragment ask its hosting activity where it is in its lifecycle.
 */
public interface ActivityStateListener {

    boolean isInForeground();

    boolean isStopped();
}
