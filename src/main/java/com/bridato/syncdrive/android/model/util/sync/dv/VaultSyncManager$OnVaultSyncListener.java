/*
 * Callback pair for the end of a vault sync: success with a count and a redraw flag, or failure
 * with no details.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

/**
 * Told when a vault sync ends.
 */
public interface VaultSyncManager$OnVaultSyncListener {

    /** syncedCount items were updated; forceRefreshUi asks to redraw even when none was. */
    void onSyncSucceed(long syncedCount, boolean forceRefreshUi);

    void onSyncFailed();
}
