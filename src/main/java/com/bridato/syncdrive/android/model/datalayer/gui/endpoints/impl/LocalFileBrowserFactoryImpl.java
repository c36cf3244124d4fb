/*
 * Builds LocalFileBrowser instances for callers that hold only a cancel handler and a flag,
 * supplying every other dependency from injected collaborators. As a singleton it holds the shared
 * context, log, storage, configuration and type lookup, and passes them unchanged to each browser
 * it creates. SyncUtils and ExcludePathsHelper come through providers, so they are fetched when
 * create runs rather than at injection.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Factory returning fully initialised instances of {@link LocalFileBrowser}.
 */
@Singleton
public class LocalFileBrowserFactoryImpl implements LocalFileBrowserFactory {
    private final DataStorage dataStorage;
    private final Storage storage;
    private final Context context;
    private final Log log;
    /**
     * Queried on each create call, so each browser receives whatever instance the provider hands
     * out at that moment.
     */
    private final Provider<SyncUtils> syncUtilsProvider;
    private final TypeRecognized typeRecognized;
    private final ApiConfigManager apiConfigManager;
    /**
     * Consulted only when a caller asks for exclusion rules; browsers created without it skip
     * every exclude check.
     */
    private final Provider<ExcludePathsHelper> excludePathsHelperProvider;

    /**
     * @param context An Android context
     * @param log A Log
     * @param syncUtilsProvider A Provider of SyncUtils
     */
    @Inject
    public LocalFileBrowserFactoryImpl(Context context, Log log, Provider<SyncUtils> syncUtilsProvider, DataStorage dataStorage, Storage storage,
            TypeRecognized typeRecognized, ApiConfigManager apiConfigManager, Provider<ExcludePathsHelper> excludePathsHelperProvider) {

        this.context = context;
        this.log = log;
        this.syncUtilsProvider = syncUtilsProvider;
        this.dataStorage = dataStorage;
        this.storage = storage;
        this.typeRecognized = typeRecognized;
        this.apiConfigManager = apiConfigManager;
        this.excludePathsHelperProvider = excludePathsHelperProvider;
    }

    @Override
    public final LocalFileBrowser create(CancelHandler aCancelHandler, boolean aUseExcludePathsHelper) {
        final ExcludePathsHelper excludePathsHelper;
        // A null helper makes the browser accept files without consulting exclusion rules, and its
        // constructor then skips loading them.
        if (aUseExcludePathsHelper) {
            excludePathsHelper = excludePathsHelperProvider.get();
        } else {
            excludePathsHelper = null;
        }
        return new LocalFileBrowser(context, aCancelHandler, excludePathsHelper, log, syncUtilsProvider.get(), dataStorage, storage, typeRecognized, apiConfigManager);
    }
}
