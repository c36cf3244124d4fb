/*
 * Implementations refresh credentials in place; the method takes and returns nothing, so a failure
 * can only surface as an unchecked exception.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * Hook run before every attempt to push fresh credentials into the operation factory.
 */
interface AbstractServerMessageStore$CredentialsUpdater {
    void updateCredentials();
}
