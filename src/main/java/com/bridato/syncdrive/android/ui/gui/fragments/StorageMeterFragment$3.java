/*
 * Dialog click listener for the storage meter's message dialogs; it keeps the fragment but its
 * onClick takes no action.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.content.DialogInterface;

class StorageMeterFragment$3 implements DialogInterface.OnClickListener {
    final StorageMeterFragment fragment;

    StorageMeterFragment$3(StorageMeterFragment storageMeterFragment) {
        this.fragment = storageMeterFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
