/*
 * Runnable that WifiLogin.onConfigChanged posts to the UI thread; it asks SignUpObject whether the
 * user has content to restore, passing the activity's message store, service handler and sign-up
 * object.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.nab.model.SignUpObject;

class ContentRestoreRunnable implements Runnable {
    final WifiLogin activity;

    ContentRestoreRunnable(WifiLogin activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SignUpObject.determineIfUserHasContentToRestore(activity.mServerMessageStore, activity.serviceHandler, activity.signUpObject);
    }
}
