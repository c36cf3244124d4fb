/*
 * Runnable that hands the captured recipient object, unchanged, to the fragment's addRecipient
 * when it runs.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

class ShareMetaDataFragment$15 implements Runnable {
    final ShareMetaDataFragment fragment;
    final Object data;

    ShareMetaDataFragment$15(ShareMetaDataFragment fragment,
                             Object data) {
        this.fragment = fragment;
        this.data = data;
    }

    @Override
    public void run() {
        fragment.addRecipient(data);
    }
}
