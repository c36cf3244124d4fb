/*
 * Button handler that closes the dialog it belongs to, with no other effect on the fragment.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

class ShareMetaDataFragment$14 implements DialogInterface.OnClickListener {
    final ShareMetaDataFragment fragment;

    ShareMetaDataFragment$14(ShareMetaDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
