/*
 * Builds a VaultSyncManager on a "test" preferences endpoint and feeds it a sync-succeeded
 * broadcast that reports three updated items. It then checks that scheduleSync leads to exactly
 * one sync request on the vault authority.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPointImpl;
import com.bridato.syncdrive.android.model.util.LogImpl;
import com.bridato.syncdrive.android.model.util.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * When the vault cache syncs again after a sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VaultSyncManagerTest {

    @Test
    public void aSyncThatUpdatedItemsIsFollowedByANormalSync() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesEndPointImpl preferences = new PreferencesEndPointImpl(context, "test");
        VaultSyncManager manager = new VaultSyncManager(new LogImpl(), context, preferences,
                new PreferenceManager(context, preferences));
        // The account type and authority both derive from the package name, matching what the
        // manager requests syncs for.
        Account account = new Account("user", context.getPackageName() + ".account");
        manager.setAccount(account);
        // a sync a while ago brought three items
        manager.onReceive(context, new Intent("com.bridato.syncdrive.intent.action.VAULT_SYNC_SUCCEED")
                .putExtra("vault_sync_finished_timestamp", 1000L)
                .putExtra("vault_sync_total_updated_count", 3L));

        // scheduleSync is called with no extras.
        manager.scheduleSync(null);
        // Runs whatever the manager posted to the main looper, so the request is made before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Passing true as the last argument makes getStatus create the status if it is missing, so
        // a missing request reads as 0 rather than failing.
        assertEquals(1, ShadowContentResolver.getStatus(account, context.getPackageName() + ".vault.sync", true)
                .syncRequests);
    }
}
