/*
 * Callback with one method, to be called once a migration is complete.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

public  interface MmSyncValueMigrationListener {

    void onMigrationComplete();

}
