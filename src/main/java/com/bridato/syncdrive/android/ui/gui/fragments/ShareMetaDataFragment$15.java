package com.bridato.syncdrive.android.ui.gui.fragments;

/**
 * Adds one recipient; the object is passed through without checking its type.
 */
class ShareMetaDataFragment$15 implements Runnable {
    final ShareMetaDataFragment fragment;
    final Object data;

    ShareMetaDataFragment$15(ShareMetaDataFragment fragment,
                             Object o) {
        this.fragment = fragment;
        this.data = o;
    }

    @Override
    public void run() {
        fragment.addRecipient(data);
    }
}
