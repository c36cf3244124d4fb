/*
 * Creates the error displayer for an activity, with or without a file name.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.app.Activity;

/**
 * Makes the {@link ErrorDisplayer} of a screen.
 */
public interface ErrorDisplayFactory {

    ErrorDisplayer newErrorDisplayer(Activity target);

    ErrorDisplayer newErrorDisplayer(Activity target, String fileName);
}
