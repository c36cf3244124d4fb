/*
 * Content observer that only raises its changed flag on any content change; access$3800 lowers it
 * again.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.database.ContentObserver;

class SlidesHomeScreenFragment$ContactCountContentObserver extends ContentObserver {
    boolean changed = false;

    /**
     * Clears the flag and returns false, whatever z holds.
     */
    static boolean access$3800(SlidesHomeScreenFragment$ContactCountContentObserver observer, boolean z) {
        observer.changed = false;
        return false;
    }

    SlidesHomeScreenFragment$ContactCountContentObserver() {
        // No Handler is given, so onChange is not posted to any particular thread.
        super(null);
    }

    @Override
    public synchronized void onChange(boolean selfChange) {
        this.changed = true;
    }
}
