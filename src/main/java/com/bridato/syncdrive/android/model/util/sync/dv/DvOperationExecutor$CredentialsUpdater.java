/*
 * Hook run before each attempt to push current credentials into the operation factory.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

interface DvOperationExecutor$CredentialsUpdater {
    void refreshCredentials();
}
