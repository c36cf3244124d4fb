/*
 * Cancel listener for a fragment dialog; its callback is empty, so cancelling the dialog triggers
 * no work here.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

class ShareMetaDataFragment$10 implements DialogInterface.OnCancelListener {
    final ShareMetaDataFragment fragment;

    ShareMetaDataFragment$10(ShareMetaDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
