/*
 * Runs a background check that can first refresh the server configuration and then decides whether
 * there is anything to sync, handing the Boolean to a GUI callback. The shared SyncState is marked
 * active when the background work starts. It is cleared on completion, on cancellation and on a
 * configuration failure, and its cancelled flag is reset whenever a task is constructed. With
 * checkConfig set, the configuration step runs first. After it, the task calls the local media
 * scanner's initial-scan wait, honours the remind-me-later quiet period, and finally asks the
 * SyncServiceChecker for the result.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.R;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

public class SyncUtilsTask extends AsyncTask {
    private final boolean nabEnabled;
    private AbstractGuiCallback<Boolean> callback;
    private SyncServiceChecker serviceChecker;
    private final PreferencesEndPoint preferencesEndPoint;
    private final ApiConfigUpdater apiConfigUpdater;
    private final ApiConfigManager apiConfigManager;
    private final SncConfiguration sncConfiguration;
    private final AuthenticationManager authenticationManager;
    private final SyncState syncState;
    private final boolean checkConfig;

    public SyncUtilsTask(Context context, Log log, SyncServiceChecker syncServiceChecker,
                         PreferencesEndPoint preferencesEndPoint, ApiConfigUpdater apiConfigUpdater,
                          ApiConfigManager apiConfigManager, SncConfiguration sncConfiguration,
                          AuthenticationManager authenticationManager, SyncState syncState,
                         AbstractGuiCallback<Boolean> callback, boolean checkConfig) {
        super(log);
        this.serviceChecker = syncServiceChecker;
        this.preferencesEndPoint = preferencesEndPoint;
        this.apiConfigUpdater = apiConfigUpdater;
        this.apiConfigManager = apiConfigManager;
        this.sncConfiguration = sncConfiguration;
        this.authenticationManager = authenticationManager;
        this.syncState = syncState;
        // Every new task starts uncancelled, even if an earlier task sharing this SyncState was
        // cancelled.
        this.syncState.setCancelled(false);
        this.callback = callback;
        this.checkConfig = checkConfig;
        // bool resource: NAB enabled
        nabEnabled = context.getResources().getBoolean(R.bool.nab_enabled);
    }

    @Override
	protected Object doInBackground(Object[] params) {
        // The Boolean from runSync becomes the object later passed to onPostExecute.
        return runSync();
    }

    @Override
    protected void onPostExecute(Object object) {
        Boolean result = (Boolean)object;
        // Active is cleared before the callback runs, so the callback already sees an inactive
        // state.
        syncState.setActive(false);
        callback.onSuccess(result);
    }

    /**
     * Returns false on any configuration failure or inside the remind-me-later window, otherwise
     * the checker's answer, with false if the checker throws.
     */
    private Boolean runSync() {
        syncState.setActive(true);
        if(checkConfig) {
            try {
                String sncConfigValue = apiConfigManager.getSncLocationUri();
                // An empty location URI means first-time setup: fetch the global config,
                // optionally pick the single carrier, then request a token, and demand both a
                // token and a URI afterwards.
                if(TextUtils.isEmpty(sncConfigValue)) {
                    if (apiConfigUpdater.fetchGlobalConfig() == null) {
                        throw new ModelException("err_illegalargument", "Could not download global config");
                    }
                    if (nabEnabled) {
                        apiConfigManager.selectSingleCarrier();
                    }
                    boolean initialAuthRequestSucceeded = authenticationManager.getAuthToken() != null;
                    // The URI is read again after the token request, because the check below needs
                    // it to be non-empty at this point.
                    sncConfigValue = apiConfigManager.getSncLocationUri();
                    if (!initialAuthRequestSucceeded || TextUtils.isEmpty(sncConfigValue)) {
                        throw new ModelException("err_illegalargument", "Initial auth did not succeed or did not return a location.uri");
                    }
                } else {
                    boolean configDownloaded;
                    // Without a carrier file fetchGlobalConfig is used, otherwise
                    // downloadGlobalConfig2(true); a null from either counts as failure.
                    if (!sncConfiguration.hasCarrierFile()) {
                        configDownloaded = apiConfigUpdater.fetchGlobalConfig() != null;
                    } else {
                        configDownloaded = apiConfigUpdater.downloadGlobalConfig2(true) != null;
                    }
                    if (!configDownloaded) {
                        throw new ModelException("err_illegalargument", "Global config could not be retrieved");
                    }
                    if(nabEnabled) {
                        // With NAB on, a "default" locale triggers single-carrier selection before
                        // the locale check below.
                        if("default".equals(apiConfigManager.getSncLocale())) {
                            apiConfigManager.selectSingleCarrier();
                        }
                    }
                    // Rejecting empty and "default" locales ensures refreshConfigForOpco only
                    // receives a concrete locale.
                    if(TextUtils.isEmpty(apiConfigManager.getSncLocale()) ||
                            "default".equals(apiConfigManager.getSncLocale())) {
                        throw new ModelException("err_illegalargument", "OpCo is null or default, can not refresh local config");
                    }
                    apiConfigUpdater.refreshConfigForOpco(apiConfigManager.getSncLocale());
                }
            } catch (ModelException e) {
                e.printStackTrace();
                // Any ModelException from the configuration step ends the task with false, and the
                // SyncState is cleared right away.
                syncState.setActive(false);
                return false;
            }
        }
        mLog.d("SyncUtilsTask", "before wait");
        LocalMediaScanner.waitForInitialScan();
        mLog.d("SyncUtilsTask", "after wait");

        // Math.abs counts a future timestamp by its distance too. Example: stamp saved 2 days ago,
        // interval 3 days gives pastTime of 2 days, which is below the interval, so the method
        // returns false and logs "2.00days". With no stored stamp the default 0 makes pastTime the
        // current epoch time.
        final long pastTime = Math.abs(System.currentTimeMillis()
                - preferencesEndPoint.getLong("remind_me_later_time_stamp", 0L));

        if(pastTime < apiConfigManager.getRemindMeLaterInterval()) {
            mLog.d("SyncUtilsTask","still in silent mode for remind me later, do nothing for media, past day: %.2fdays",(double)pastTime / DateUtils.DAY_IN_MILLIS);
            return false;
        }
        boolean itemsToSync = false;
        try {
            // Any exception from the checker is logged and treated as nothing to sync.
            itemsToSync = serviceChecker.hasItemsToSync();
        } catch (Exception e) {
            mLog.d("SyncUtilsTask", e.getMessage(), e);
        }
        return itemsToSync;
    }

    @Override
    protected void onCancelled() {
        // Cancellation also clears the active flag, so the shared state does not stay active after
        // an aborted run.
        syncState.setActive(false);
        super.onCancelled();
    }
}
