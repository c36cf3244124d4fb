/*
 * UI-thread task queued by the account callback's failure path: it builds an error displayer for
 * the given activity, stores it on the fragment, then shows the call's exception in a dialog.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;

class SettingsFragment$2$1 implements Runnable
{
    final SettingsFragment$2 callback;
    final Activity activity;
    final NabException exception;

    SettingsFragment$2$1(SettingsFragment$2 callback, Activity activity, NabException exception)
    {
        this.callback = callback;
        this.activity = activity;
        this.exception = exception;
    }

    @Override
    public void run()
    {
        callback.fragment.errorDisplayer = callback.fragment.mErrorDisplayFactory.newErrorDisplayer(activity);
        callback.fragment.errorDisplayer.showErrorDialog(exception);
    }
}
