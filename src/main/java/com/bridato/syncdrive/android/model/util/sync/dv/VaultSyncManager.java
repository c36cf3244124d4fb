/*
 * Decides when to ask Android's sync framework to run the vault sync for one account, and tracks
 * the outcome through broadcasts. Callers and preference changes go through scheduleSync, which
 * picks a request type and a delay and posts one shared SyncRunnable on a main-thread Handler. The
 * runnable drops requests that come too soon after the last issued one; otherwise it calls
 * triggerSync, which sends ContentResolver.requestSync with the request time and a refresh-UI
 * flag. Started, succeeded and failed broadcasts update the shared flags, the timestamps and a
 * count of consecutive empty syncs that drives the backoff, and results are passed on to weakly
 * held listeners. setAccount must be called first, since triggerSync does nothing while the
 * account is null.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VaultSyncManager extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener, Constants {
    /**
     * Preference keys that hold local change times; the largest of their values becomes
     * localChangedTimestamp.
     */
    private static final String[] timestampKeys = new String[]{
            "data_change_type_all_timestamp",
            "data_change_type_delete_timestamp",
            "data_change_type_favorite_timestamp",
            "data_change_type_upload_timestamp"
    };

    private volatile Account account;

    @Inject
    public VaultSyncManager(final Log log, final Context context, final PreferencesEndPoint preferencesEndPoint, final PreferenceManager preferenceManager) {
        this.log = log;
        this.context = context;
        // All sync requests and cancels use this authority: the package name plus .vault.sync.
        this.syncAuthority = this.context.getPackageName() + ".vault.sync";
        IntentFilter filter = new IntentFilter("com.bridato.syncdrive.intent.action.VAULT_SYNC_STARTED");
        filter.addAction("com.bridato.syncdrive.intent.action.VAULT_SYNC_FAILED");
        filter.addAction("com.bridato.syncdrive.intent.action.VAULT_SYNC_SUCCEED");
        this.context.registerReceiver(this, filter);

        this.preferencesEndPoint = preferencesEndPoint;
        this.preferenceManager = preferenceManager;
        this.vaultSyncEnabled = preferenceManager.isVaultSyncEnabled();
        // Uses the main looper, so the shared runnable always runs on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.preferencesEndPoint.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Needs preferencesEndPoint, so it must come after that field is assigned.
        this.loadLatestLocalChangeTime();
        this.syncRunnable = new SyncRunnable(this);
    }


    public final void setAccount(Account account) {
        log.debug("VaultSyncManager", "setAccount: %s", account);
        this.account = account;
    }

    private volatile boolean syncInProgress = false;
    private volatile long lastFinishedTimestamp = 0;
    private long lastRequestedTimestamp = 0;
    private volatile long localChangedTimestamp = 0;
    /**
     * Set only by triggerSync when a request is issued; both the noise filter and the data-change
     * check compare against it.
     */
    long lastIssuedTimestamp = 0;
    /**
     * Number of updated items reported by the last success broadcast; zero selects the backoff
     * path in scheduleSync.
     */
    long syncedCount = 0;
    /**
     * Counts successful syncs in a row since the last one that updated anything; any failure also
     * resets it.
     */
    private AtomicInteger accumulatedSyncCount = new AtomicInteger(0);
    /**
     * Time of the first success in the current run of empty syncs, or 0 when no run is open.
     */
    private volatile long accumulationStartTime = 0;
    long lastForcedSyncTime = 0;

    private int triggeredCount = 0;

    private volatile boolean initialSyncComplete = false, dirtyLocalDb = false, lastSyncSuccess = true, vaultSyncEnabled = false;
    private final SyncRunnable syncRunnable;
    /**
     * Every method that touches the list synchronizes on the list itself.
     */
    private final List<WeakReference<VaultSyncManager$OnVaultSyncListener>> listeners = new ArrayList<>();

    final Log log;
    private final Context context;
    private final String syncAuthority;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Started and finished broadcasts toggle syncInProgress, which doubles the base interval
        // in scheduleSync.
        if ("com.bridato.syncdrive.intent.action.VAULT_SYNC_STARTED".equals(intent.getAction())) {
            this.syncInProgress = true;

        } else if ("com.bridato.syncdrive.intent.action.VAULT_SYNC_SUCCEED".equals(intent.getAction())) {
            final boolean enableVaultSync;
            // The first success while sync is off persists it as enabled and always forces a UI
            // refresh; otherwise the broadcast's own flag decides.
            if (!this.vaultSyncEnabled) {
                this.preferenceManager.setVaultSyncEnabled(true);
                this.vaultSyncEnabled = enableVaultSync = true;

            } else {
                enableVaultSync = false;
            }

            final boolean forceRefreshUi = enableVaultSync ? true : intent.getBooleanExtra("vault_sync_to_refresh_ui", false);
            this.initialSyncComplete = true;
            this.lastSyncSuccess = true;
            this.syncInProgress = false;
            // The first success of a run stamps its start. A success that updated items clears
            // both the count and the start, and so does a failure.
            if (this.accumulatedSyncCount.incrementAndGet() == 1) {
                this.accumulationStartTime = System.currentTimeMillis();
            }

            this.lastFinishedTimestamp = intent.getLongExtra("vault_sync_finished_timestamp", 0L);
            this.lastRequestedTimestamp = intent.getLongExtra("vault_sync_requested_timestamp", 0L);
            this.syncedCount = intent.getLongExtra("vault_sync_total_updated_count", 0L);
            if (this.syncedCount > 0) {
                this.accumulatedSyncCount.set(0);
                this.accumulationStartTime = 0L;
            }

            this.log.debug("VaultSyncManager", "succeed, took %dms, syncedCount: %d, startOfAcc: %dms, accSyncs: %d", lastFinishedTimestamp - lastRequestedTimestamp, syncedCount, accumulationStartTime, accumulatedSyncCount.get());
            synchronized (this.listeners) {
                // Listeners whose referents were collected are skipped but stay in the list.
                for (WeakReference<VaultSyncManager$OnVaultSyncListener> ref : this.listeners) {
                    if (null != ref.get()) {
                        ref.get().onSyncSucceed(this.syncedCount, forceRefreshUi);
                    }
                }
            }


        } else if ("com.bridato.syncdrive.intent.action.VAULT_SYNC_FAILED".equals(intent.getAction())) {
            this.initialSyncComplete = true;
            this.lastSyncSuccess = false;
            this.syncInProgress = false;
            this.accumulatedSyncCount.set(0);
            this.accumulationStartTime = 0L;

            final long rid = intent.getLongExtra("vault_sync_requested_timestamp", 0L), fid = intent.getLongExtra("vault_sync_finished_timestamp", 0L);
            log.debug("VaultSyncManager", "failed, took %dms", fid - rid);

            synchronized (this.listeners) {
                for (WeakReference<VaultSyncManager$OnVaultSyncListener> ref : this.listeners) {
                    if (null != ref.get()) {
                        ref.get().onSyncFailed();
                    }
                }
            }
        } else {
            this.log.warning("VaultSyncManager", "not supported action: %s", intent.getAction());
        }
    }


    /**
     * Compares by identity, so adding the same listener twice keeps one entry; only a weak
     * reference is held, so the manager does not keep the listener alive.
     */
    public final void addListener(VaultSyncManager$OnVaultSyncListener listener) {
        synchronized (this.listeners) {
            for (WeakReference<VaultSyncManager$OnVaultSyncListener> ref : this.listeners) {
                if (listener == ref.get()) {
                    return;
                }
            }

            this.listeners.add(new WeakReference<VaultSyncManager$OnVaultSyncListener>(listener));
        }
    }

    /**
     * Removes the first entry whose referent is this listener; because addListener checks for
     * duplicates, there is at most one such entry.
     */
    public final void removeListener(VaultSyncManager$OnVaultSyncListener listener) {
        synchronized (this.listeners) {
            for (int i = 0; i < this.listeners.size(); i++) {
                WeakReference<VaultSyncManager$OnVaultSyncListener> ref = this.listeners.get(i);
                if (listener == ref.get()) {
                    this.listeners.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Cancels any pending run and reposts the one shared runnable, so each call replaces the
     * previous schedule. The base interval is 5000 ms while a sync is running and 2500 ms
     * otherwise. Branches are tried in order (data change, pull-to-refresh, backoff), and the
     * scheduled flag keeps each call to a single post.
     */
    public final void scheduleSync(final ListQueryDto listQueryDto) {
        final long now = System.currentTimeMillis(), forcedInterval = this.syncInProgress ? 5000L : 2500L;
        if (!this.initialSyncComplete && now - this.lastIssuedTimestamp < forcedInterval) {
            log.debug("VaultSyncManager", "session initial sync is not complete, just ignore!");
        }

        this.handler.removeCallbacks(this.syncRunnable);

        boolean scheduled = false;
        // 1. force sync due to data changes
        if (!this.isSyncNeeded()) {
            if (this.lastIssuedTimestamp < this.localChangedTimestamp) {
                this.syncRunnable.requestType = VaultSyncManager$RequestSyncType.DATA_CHANGED;
                this.handler.postDelayed(this.syncRunnable, 0);
                scheduled = true;
            } else {
                log.debug("VaultSyncManager", "latestIssued: %dms, localChanged: %dms", this.lastIssuedTimestamp, this.localChangedTimestamp);
            }

        }

        // 2. force sync by triggered by user's pull-to-refresh action
        if (!scheduled && null != listQueryDto && listQueryDto.getStartItem() <= 1 && listQueryDto.isSyncAllowed()) {
            this.syncRunnable.requestType = VaultSyncManager$RequestSyncType.PULL_TO_REFRESH;
            // Runs now if the last forced run was more than twice the base interval ago (over 5000
            // ms when idle); otherwise it waits one base interval, for example 2500 ms.
            if (now - this.lastForcedSyncTime > forcedInterval * 2) {
                this.handler.postDelayed(this.syncRunnable, 0);

            } else {
                this.handler.postDelayed(this.syncRunnable, forcedInterval);
            }

            scheduled = true;
        }

        // 3. normal sync request
        if (!scheduled) {
            // Zero means the last successful sync brought nothing, so the delay grows with the
            // number of such syncs in a row.
            if (0 == this.syncedCount) {
                long normalInterval = forcedInterval;

                boolean accReset = false;
                // Once an hour has passed since the first empty sync of the run, the run is reset
                // and the next sync is posted with no delay.
                if (0 != this.accumulationStartTime) {
                    if (now - this.accumulationStartTime >= 3600000L) {  // 1h
                        this.accumulationStartTime = 0L;
                        this.accumulatedSyncCount.set(0);
                        accReset = true;
                        this.syncRunnable.requestType = VaultSyncManager$RequestSyncType.ACCUMULATION_RESET;
                    }
                }

                if (0 == this.accumulatedSyncCount.get()) {
                    if (!accReset) {
                        this.syncRunnable.requestType = VaultSyncManager$RequestSyncType.ACCUMULATION_INIT;
                    } else {
                        normalInterval = 0;
                    }

                } else if (this.accumulatedSyncCount.get() <= 3) {
                    this.syncRunnable.requestType = VaultSyncManager$RequestSyncType.ACCUMULATION_PROJECTION;
                    // For 1 to 3 empty syncs, the delay is the count cubed times the base
                    // interval, but at least 90 s. With 3 syncs and 2500 ms, 67500 becomes 90000;
                    // with a sync running, 5000 times 27 gives 135000.
                    normalInterval = Math.max(90000L, normalInterval * this.accumulatedSyncCount.get() * this.accumulatedSyncCount.get() * this.accumulatedSyncCount.get());

                } else {
                    this.syncRunnable.requestType = VaultSyncManager$RequestSyncType.ACCUMULATION_PROJECTION;
                    // Above 3 syncs the fourth power is used, capped at one hour. A count of 4
                    // gives 2500 times 256, which is 640000 ms; a count of 7 gives 6002500, which
                    // is cut to 3600000.
                    normalInterval = Math.min(normalInterval * this.accumulatedSyncCount.get() * this.accumulatedSyncCount.get() * this.accumulatedSyncCount.get() * this.accumulatedSyncCount.get(), 3600000L);
                }

                // Also caps the delay at the time left in the hour since the run began. If the run
                // started 50 minutes ago, 640000 becomes 600000. When no run is open the start is
                // 0, the difference is huge, and this cap has no effect.
                normalInterval = Math.min(normalInterval, Math.abs(3600000L - (now - this.accumulationStartTime)));
                this.handler.postDelayed(this.syncRunnable, normalInterval);

            } else {
                this.syncRunnable.requestType = VaultSyncManager$RequestSyncType.NORMAL;
                // After a sync that did update items, runs now if the last sync finished over 60 s
                // ago and the last request was issued at least 30 s ago; otherwise it runs in 30
                // s.
                if (now - this.lastFinishedTimestamp > 60000L && now - this.lastIssuedTimestamp >= 30000L) {
                    this.handler.postDelayed(this.syncRunnable, 0);

                } else {
                    this.handler.postDelayed(this.syncRunnable, 30000L);
                }
            }
        }
    }


    /**
     * True only while the local DB is not marked dirty, the last sync succeeded, and either no
     * sync has completed yet or the newest local change is older than the last finish time.
     * scheduleSync takes its data-change path only when this is false.
     */
    public final boolean isSyncNeeded() {
        boolean needed = false;
        if (!this.dirtyLocalDb && this.lastSyncSuccess) {
            if (!this.initialSyncComplete || this.localChangedTimestamp < this.lastFinishedTimestamp) {
                needed = true;
            }

        } else {
            log.debug("VaultSyncManager", "dirtyLocalDb: %b, lastSyncSuccess: %b", this.dirtyLocalDb, this.lastSyncSuccess);
        }

        return needed;
    }


    /**
     * A single instance is shared and reposted by scheduleSync. requestType is written before each
     * post and read when the run fires.
     */
    static class SyncRunnable implements Runnable {

        final VaultSyncManager manager;
        volatile VaultSyncManager$RequestSyncType requestType = VaultSyncManager$RequestSyncType.UNKNOWN;
        /**
         * Type of the previous run, kept even if that run was ignored; it decides how wide the
         * noise window is.
         */
        private VaultSyncManager$RequestSyncType previousRequestType = VaultSyncManager$RequestSyncType.UNKNOWN;

        private SyncRunnable(final VaultSyncManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            final boolean forceSync = this.requestType == VaultSyncManager$RequestSyncType.DATA_CHANGED || this.requestType == VaultSyncManager$RequestSyncType.PULL_TO_REFRESH,
                    forcedBefore = this.previousRequestType == VaultSyncManager$RequestSyncType.DATA_CHANGED || this.previousRequestType == VaultSyncManager$RequestSyncType.PULL_TO_REFRESH;
            // Time since triggerSync last issued a request.
            final long interval = System.currentTimeMillis() - this.manager.lastIssuedTimestamp;
            if (forceSync) {
                // Stamped before the noise check, so even an ignored forced run makes a
                // pull-to-refresh within twice the base interval wait one interval.
                this.manager.lastForcedSyncTime = System.currentTimeMillis();
            }

            // requests coming too soon after the previous one are treated as noise
            final boolean ignored = !forceSync ? (!forcedBefore ? interval <= 30000L : interval <= 60000L) : forcedBefore && interval <= 1250L;
            if (ignored) {
                this.manager.log.debug("VaultSyncManager", "noise, ignore, interval: %dms, cRST: %s, pRST: %s", interval, this.requestType, this.previousRequestType);

            } else {
                this.manager.log.debug("VaultSyncManager", "SyncRunnable.run, RST: %s, lastSyncedCount: %d", this.requestType, this.manager.syncedCount);
                this.manager.triggerSync(this.requestType);
            }

            // Updated whether or not the run was ignored, so a dropped forced request still widens
            // the next unforced window to 60 s.
            this.previousRequestType = this.requestType;
            this.requestType = VaultSyncManager$RequestSyncType.UNKNOWN;
        }
    }


    /**
     * Makes isSyncNeeded false until a change to one of the timestamp keys clears the flag.
     */
    public final void markLocalDbDirty() {
        this.dirtyLocalDb = true;
    }

    public final boolean isInitialSyncComplete() {
        return this.initialSyncComplete;
    }

    /**
     * Returns false and does nothing when no account is set. Otherwise it drops any pending run,
     * stamps lastIssuedTimestamp and asks for a manual, expedited sync on the vault authority.
     */
    public final boolean triggerSync(final VaultSyncManager$RequestSyncType requestSyncType) {
        boolean triggered = false;
        if (null != this.account) {
            this.handler.removeCallbacks(this.syncRunnable);
            final Bundle syncBundle = new Bundle();
            syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            this.triggeredCount++;
            final long nowIssued = System.currentTimeMillis();
            this.log.debug("VaultSyncManager", "trigger a sync, interval: %dms, nowIssued: %dms, total triggered: %d", nowIssued - this.lastIssuedTimestamp, nowIssued, this.triggeredCount);
            this.lastIssuedTimestamp = nowIssued;
            syncBundle.putLong("vault_sync_requested_timestamp", this.lastIssuedTimestamp);
            // The UI refresh flag is set for every type except DATA_CHANGED; onReceive reads an
            // extra under the same key.
            syncBundle.putBoolean("vault_sync_to_refresh_ui", requestSyncType != VaultSyncManager$RequestSyncType.DATA_CHANGED);
            // For INITIAL, a sync already running for the account is cancelled before the new
            // request is sent.
            if (VaultSyncManager$RequestSyncType.INITIAL == requestSyncType && ContentResolver.isSyncActive(this.account, this.syncAuthority)) {
                ContentResolver.cancelSync(this.account, this.syncAuthority);
            }

            ContentResolver.requestSync(this.account, this.syncAuthority, syncBundle);
            triggered = true;
        }

        return triggered;
    }

    /**
     * When an account is set, drops the pending run, cancels its syncs and clears the account, so
     * triggerSync returns false until setAccount is called again. Returns whether anything was
     * cancelled.
     */
    public final boolean cancelSyncAndClearAccount(final boolean wipeAccount) {
        boolean cancelled = false;
        if (null != this.account) {
            this.handler.removeCallbacks(this.syncRunnable);
            ContentResolver.cancelSync(this.account, this.syncAuthority);
            this.log.debug("VaultSyncManager", "cancelSync: %s, wipeAccount: %b", this.account, true);
            this.account = null;
            cancelled = true;

        }

        return cancelled;
    }


    public final void resetSyncState() {
        // With vaultSyncEnabled false, the next success broadcast persists the setting and forces
        // a UI refresh. With lastSyncSuccess false, isSyncNeeded stays false until a sync
        // succeeds.
        this.vaultSyncEnabled = false;
        this.initialSyncComplete = false;
        this.lastSyncSuccess = false;
    }

    private Handler handler;
    private final PreferencesEndPoint preferencesEndPoint;
    private final PreferenceManager preferenceManager;

    private void loadLatestLocalChangeTime() {
        // Keys with no stored value count as 0, so with nothing stored the timestamp stays 0.
        for (String timestampKey : timestampKeys) {
            long latest = this.preferencesEndPoint.getLong(timestampKey, 0L);
            if (latest > this.localChangedTimestamp) {
                this.localChangedTimestamp = latest;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        boolean changed = false;
        for (String timestampKey : timestampKeys) {
            if (timestampKey.equals(key)) {
                changed = true;
                break;
            }
        }

        // Only a newer time moves localChangedTimestamp and reschedules, and the null query skips
        // the pull-to-refresh branch. The dirty flag is cleared for any of the four keys, whether
        // the time is newer or not.
        if (changed) {
            long changedTime = this.preferencesEndPoint.getLong(key, 0L);
            this.log.debug("VaultSyncManager", "key: %s, changedT: %dms, latestLocal: %dms", key, changedTime, this.localChangedTimestamp);
            if (changedTime > this.localChangedTimestamp) {
                this.localChangedTimestamp = changedTime;
                this.scheduleSync(null);
            }

            this.dirtyLocalDb = false;
        }
    }
}
