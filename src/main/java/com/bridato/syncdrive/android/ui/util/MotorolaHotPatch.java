/*
 * Runs a one-time contacts cleanup in the background and records in preferences that it has been
 * applied. The call builds a raw-contacts URI scoped to one fixed account and flagged as coming
 * from a sync adapter, then deletes every raw contact matching it on a new thread. The preference
 * flag is written in a finally block on the calling thread, so it is set whether or not the thread
 * starts, and usually before the deletion has finished.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.ContactsContract;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Log;

public class MotorolaHotPatch {

    private static final String TAG = "MotoHotPatch";

    /**
     * Returns at once; failures on either thread are only logged and never reach the caller.
     */
    public static void applyHotPatch(final ContentResolver resolver, final Log log,
                                     final PreferencesEndPoint preferences) {
        final String account_name = "account_name";
        final String account_type = "account_type";
        final String caller_is_syncadapter = "caller_is_syncadapter";

        try {
            Thread deletionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.debug(TAG, "Running the MotoHotPatch for MotoSMQ device");

                    // The sync-adapter flag makes the contacts provider remove matching rows
                    // outright instead of marking them for later deletion.
                    Uri delContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                            .appendQueryParameter(account_name, "sample.account@example.com")
                            .appendQueryParameter(account_type, "com.google")
                            .appendQueryParameter(caller_is_syncadapter, "true")
                            .build();

                    log.debug(TAG, "Uri to delete account is", delContactUri.toString());

                    try {
                        // Null selection and arguments match every raw contact of the account
                        // given in the URI.
                        resolver.delete(delContactUri, null, null);
                    } catch (Exception e) {
                        log.error(TAG, "Exception while deleteting contacts", e.getMessage());
                    }
                }
            });
            deletionThread.start();
        } catch (Exception e) {
            log.error(TAG, "Exception while deleteting contacts", e.getMessage());
        } finally {
            // Set unconditionally, so the cleanup is marked done even if the delete threw or has
            // not run yet.
            preferences.putBoolean("moto_hot_patch", true);
        }
    }
}
