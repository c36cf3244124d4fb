package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Registered for the dataclass statistics: when they change, the contacts snapshot and the last
 * sync line are shown again. The fragment is held weakly, so a forgotten registration does not
 * keep it alive.
 */
class StandAloneSlidesHomeScreenFragment$ContactsContentObserver extends ContentObserver {
    private final WeakReference<StandAloneSlidesHomeScreenFragment> fragmentRef;

    StandAloneSlidesHomeScreenFragment$ContactsContentObserver(Handler handler, StandAloneSlidesHomeScreenFragment fragment) {
        super(handler);
        this.fragmentRef = new WeakReference<StandAloneSlidesHomeScreenFragment>(fragment);
    }

    @Override
    public void onChange(boolean selfChange) {
        final StandAloneSlidesHomeScreenFragment fragment = fragmentRef.get();
        final Activity activity = (fragment != null) ? fragment.getActivity() : null;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragment.getActivity() != null) {
                        fragment.refreshSnapshots();
                        fragment.updateLastSyncText();
                    }
                }
            });
        }
    }

    /**
     * Without the fragment's activity there is no resolver to unregister from.
     */
    final void unregisterObserver() {
        StandAloneSlidesHomeScreenFragment fragment = fragmentRef.get();
        if (fragment != null && fragment.getActivity() != null) {
            fragment.getActivity().getContentResolver().unregisterContentObserver(this);
        }
    }
}
