package com.bridato.syncdrive.android.ui.gui.fragments;

import android.database.ContentObserver;

/**
 * Only marks that the raw contacts changed; the fragment reads and clears the mark on resume.
 */
class StandAloneSlidesHomeScreenFragment$ContactCountContentObserver extends ContentObserver {
    volatile boolean changed = false;

    StandAloneSlidesHomeScreenFragment$ContactCountContentObserver() {
        // No handler: onChange runs on the notifying thread, which only sets the mark.
        super(null);
    }

    @Override
    public void onChange(boolean selfChange) {
        changed = true;
    }
}
