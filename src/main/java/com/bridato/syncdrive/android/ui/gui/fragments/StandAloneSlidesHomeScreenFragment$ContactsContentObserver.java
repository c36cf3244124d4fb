package com.bridato.syncdrive.android.ui.gui.fragments;

import android.database.ContentObserver;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Holds the fragment only weakly, so a pending registration does not keep a destroyed fragment
 * alive. Changes refresh the snapshot and sync text while the fragment is still attached.
 */
class StandAloneSlidesHomeScreenFragment$ContactsContentObserver extends ContentObserver {
    private WeakReference<StandAloneSlidesHomeScreenFragment> fragmentRef;

    public StandAloneSlidesHomeScreenFragment$ContactsContentObserver(Handler handler, StandAloneSlidesHomeScreenFragment fragment) {
        super(handler);
        this.fragmentRef = new WeakReference(fragment);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        StandAloneSlidesHomeScreenFragment fragment = (StandAloneSlidesHomeScreenFragment)this.fragmentRef.get();
        if (fragment != null && fragment.getActivity() != null) {
            fragment.refreshSnapshots();
            fragment.updateLastSyncText();
        }
    }

    /**
     * Unregistering needs the fragment's activity resolver. If the fragment was collected or
     * detached, the observer stays registered.
     */
    public final void unregisterObserver() {
        if (this.fragmentRef.get() != null && ((StandAloneSlidesHomeScreenFragment)this.fragmentRef.get()).getActivity() != null) {
            ((StandAloneSlidesHomeScreenFragment)this.fragmentRef.get()).getActivity().getContentResolver().unregisterContentObserver(this);
        }
    }
}
