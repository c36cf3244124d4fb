/*
 * Relays content changes to a fragment held through a weak reference, so the observer does not
 * keep that fragment alive. On each change it refreshes the fragment's contacts status and
 * last-backup label, but only while the fragment is still reachable and attached to an activity.
 * The handler given to the constructor decides which thread onChange runs on.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.database.ContentObserver;
import android.os.Handler;

import java.lang.ref.WeakReference;

class SlidesHomeScreenFragment$ContactsContentObserver extends ContentObserver {
    private WeakReference<SlidesHomeScreenFragment> fragmentRef;

    public SlidesHomeScreenFragment$ContactsContentObserver(Handler handler, SlidesHomeScreenFragment fragment) {
        super(handler);
        this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        SlidesHomeScreenFragment fragment = this.fragmentRef.get();
        if (fragment != null && fragment.getActivity() != null) {
            fragment.updateContactsStatus();
            fragment.updateLastBackupLabel();
        }
    }

    public final void unregister() {
        // Unregistering needs the fragment's activity to reach a content resolver, so this does
        // nothing once the fragment is gone or detached.
        if (this.fragmentRef.get() != null && this.fragmentRef.get().getActivity() != null) {
            this.fragmentRef.get().getActivity().getContentResolver().unregisterContentObserver(this);
        }
    }
}
