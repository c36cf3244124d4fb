/*
 * Builds an AllMediaScanTask for each call, supplying the logging, configuration and search
 * dependencies that callers would otherwise have to provide. The search manager provider is passed
 * on unresolved, so each task fetches its manager itself when it runs. The description factory, by
 * contrast, is fetched from its provider once per task, at the moment create is called.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class AllMediaScanTaskFactoryImpl implements AllMediaScanTaskFactory {

    private final Log log;
    private final ApiConfigManager apiConfigManager;
    private final Provider<SearchManager> searchManagerProvider;
    private final Provider<RemoteDescriptionFactory> descriptionFactoryProvider;

    @Inject
    public AllMediaScanTaskFactoryImpl(Log log, ApiConfigManager apiConfigManager,
            @Named("non-sync") Provider<SearchManager> searchManagerProvider,
            Provider<RemoteDescriptionFactory> descriptionFactoryProvider) {
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.searchManagerProvider = searchManagerProvider;
        this.descriptionFactoryProvider = descriptionFactoryProvider;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final AllMediaScanTask create(GuiCallback callback) {
        // The raw callback is handed over as a GuiCallback of MediaRestoreScanState, so it must
        // accept that type. Each call returns a new task that has not started; the caller has to
        // execute it.
        return new AllMediaScanTask(log, apiConfigManager, searchManagerProvider, descriptionFactoryProvider.get(),
                callback);
    }
}
