/*
 * Runnable that reports a model error to the user: it first dismisses the fragment's progress
 * dialog, then shows the error through the share options helper.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;

import com.bridato.syncdrive.android.model.ModelException;

    class ShareMetaDataFragment$11 implements Runnable {
        final ShareMetaDataFragment fragment;
        final Activity activity;
        final ModelException error;

        ShareMetaDataFragment$11(ShareMetaDataFragment fragment, Activity activity, ModelException e) {
            this.fragment = fragment;
            this.activity = activity;
            this.error = e;
        }

        @Override
        public void run() {
            // The dismissal looks up the fragment's activity at run time, while the error is shown
            // on the activity captured at construction.
            fragment.mDialogFactory.dismissDialog(fragment.getActivity(), this.fragment.dialog);
            fragment.mShareOptionsHelper.showError(this.activity, error);
        }
    }
