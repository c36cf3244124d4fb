/*
 * Runnable wrapper around fillInOnlineStorageMeterBar that holds the fragment, so the redraw can
 * be queued and run later.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

/**
 * Redraws the meter from the stored quota; posted to the UI thread when the quota changes.
 */
class StorageMeterFragment$2 implements Runnable {
    final StorageMeterFragment fragment;

    StorageMeterFragment$2(StorageMeterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.fillInOnlineStorageMeterBar();
    }
}
