/*
 * Builds RestoreNotificationTask instances for callers that supply only the GUI callback.
 * Injection gives this singleton the logger, configuration, context, message store, notification
 * creator, preferences and search manager provider once. Each call to
 * createRestoreNotificationTask passes those same shared objects, together with the given
 * callback, into a new task.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import android.content.Context;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class RestoreNotificationTaskFactoryImpl implements RestoreNotificationTaskFactory {

    private final Log log;
    private final ApiConfigManager apiConfigManager;
    private final Provider<SearchManager> searchManagerProvider;
    private final Context context;
    private final ServerMessageStore messageStore;
    private final PreferencesEndPoint preferences;
    private final NotificationCreator notificationCreator;

    @Inject
    RestoreNotificationTaskFactoryImpl(Log log, ApiConfigManager apiConfigManager,
            @Named("non-sync") Provider<SearchManager> searchManagerProvider,
            Context context, ServerMessageStore messageStore,
            NotificationCreator notificationCreator,
            PreferencesEndPoint preferences) {
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        // This is the provider qualified as "non-sync", and it is passed on unchanged, so each
        // task asks it for a search manager only when that task runs its search.
        this.searchManagerProvider = searchManagerProvider;
        this.context = context;
        this.messageStore = messageStore;
        this.preferences = preferences;
        this.notificationCreator = notificationCreator;
    }

    @Override
    public final RestoreNotificationTask createRestoreNotificationTask(
            GuiCallback<Boolean> callback) {
        // Each call returns a new task with mctTransferPending still false, so a caller that wants
        // the transfer notifications must call setMctTransferPending before running the task.
        return new RestoreNotificationTask(
                log, context, apiConfigManager, messageStore, searchManagerProvider,
                notificationCreator, preferences, callback);
    }

}
