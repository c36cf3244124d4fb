/*
 * Singleton factory that builds SyncUtilsTask instances from injected collaborators, so callers
 * supply only the GUI callback and the checkConfig flag. Each createTask call obtains a
 * SyncServiceChecker from its provider. All other collaborators, including the SyncState, are the
 * same injected instances handed to every task it creates.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Context;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class SyncUtilsTaskFactoryImpl implements SyncUtilsTaskFactory {

    private final Context context;
    private final Log log;
    private final PreferencesEndPoint preferencesEndPoint;
    private final ApiConfigUpdater apiConfigUpdater;
    private final ApiConfigManager apiConfigManager;
    private final SncConfiguration sncConfiguration;
    private final AuthenticationManager authenticationManager;
    private final SyncState syncState;
    /**
     * A Provider is held so the checker is obtained per task; whether that yields a fresh instance
     * depends on its binding.
     */
    private final Provider<SyncServiceChecker> syncServiceCheckerProvider;

    @Inject
    public SyncUtilsTaskFactoryImpl(Context context, Log log,
            Provider<SyncServiceChecker> syncServiceCheckerProvider, PreferencesEndPoint preferencesEndPoint,
            ApiConfigUpdater apiConfigUpdater, ApiConfigManager apiConfigManager,
            SncConfiguration sncConfiguration, AuthenticationManager authenticationManager,
            SyncState syncState) {
        this.context = context;
        this.log = log;
        this.syncServiceCheckerProvider = syncServiceCheckerProvider;
        this.preferencesEndPoint = preferencesEndPoint;
        this.apiConfigUpdater = apiConfigUpdater;
        this.apiConfigManager = apiConfigManager;
        this.sncConfiguration = sncConfiguration;
        this.authenticationManager = authenticationManager;
        this.syncState = syncState;
    }

    @Override
    public final SyncUtilsTask createTask(AbstractGuiCallback<Boolean> callback,
            boolean checkConfig) {
        // Because the task constructor resets the cancelled flag on the shared SyncState, creating
        // a task also clears a cancel request made for any task still running.
        return new SyncUtilsTask(context, log, syncServiceCheckerProvider.get(), preferencesEndPoint,
                apiConfigUpdater, apiConfigManager, sncConfiguration, authenticationManager, syncState, callback, checkConfig);
    }

}
