package com.bridato.syncdrive.android.ui.gui.fragments;

import android.database.ContentObserver;

/**
 * Only flags a change, with no handler, so onChange can run on any thread. The flag is consumed
 * and cleared in the fragment's onResume.
 */
class StandAloneSlidesHomeScreenFragment$ContactCountContentObserver extends ContentObserver {
    boolean changed = false;

    StandAloneSlidesHomeScreenFragment$ContactCountContentObserver() {
        super(null);
    }

    @Override
    public synchronized void onChange(boolean selfChange) {
        this.changed = true;
    }
}
