/*
 * Callback for a contact restore: onStart when it begins, then onSuccess or onFailure.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.contacts;

public interface ContactOperations$ContactsRestoreCallback {

    void onSuccess();

    void onFailure();

    void onStart();

}
