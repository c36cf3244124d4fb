package com.bridato.syncdrive.android.model.util.sync.dv;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.SyncResult;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The phone's part of the vault sync, as its sync manager plays it: each sync the app requests for the
 * vault authority is run on a thread of its own through the sync adapter the app's SyncService hosts.
 */
public final class VaultSyncs extends Thread {

    private final SyncAdapter adapter;
    private final String authority;
    private final String accountType;
    private volatile boolean stopped;

    public VaultSyncs() {
        Application app = RuntimeEnvironment.getApplication();
        adapter = Robolectric.buildService(SyncService.class).create().get().mSyncAdapter;
        authority = app.getPackageName() + ".vault.sync";
        accountType = app.getPackageName() + ".account";
        setDaemon(true);
    }

    @Override
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle done = null;
        while (!stopped) {
            for (Account account : AccountManager.get(app).getAccountsByType(accountType)) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority, true);
                // each request brings its own extras; a cancel clears the count, so a request made
                // after one (as a second sign-in's initial sync is) would not raise it past the last
                Bundle extras = status.syncExtras;
                if (status.syncRequests > 0 && extras != done) {
                    done = extras;
                    ContentProviderClient provider = app.getContentResolver().acquireContentProviderClient(authority);
                    adapter.onPerformSync(account, extras, authority, provider, new SyncResult());
                    provider.close();
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void finish() {
        stopped = true;
        interrupt();
    }
}
