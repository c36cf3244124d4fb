/*
 * Hands out DownloadGlobalConfigTask instances, so callers supply only the main-thread Handler.
 * Because this factory is a singleton, every task it creates shares the same injected Log,
 * ApiConfigUpdater and ApiConfigManager instances.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.os.Handler;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating a {@link DownloadGlobalConfigTask}.
 */
@Singleton
public class DownloadGlobalConfigTaskFactoryImpl implements DownloadGlobalConfigTaskFactory {

    private final Log log;
    private final ApiConfigUpdater apiConfigUpdater;
    private final ApiConfigManager apiConfigManager;

    @Inject
    DownloadGlobalConfigTaskFactoryImpl(Log log, ApiConfigUpdater apiConfigUpdater, ApiConfigManager apiConfigManager) {
        this.log = log;
        this.apiConfigUpdater = apiConfigUpdater;
        this.apiConfigManager = apiConfigManager;
    }

    @Override
    public DownloadGlobalConfigTask newDownloadGlobalConfigTask(final Handler mainHandle) {
        // A new task is built on every call, and the Handler is the only argument that differs
        // between calls.
        return new DownloadGlobalConfigTask(mainHandle, log, apiConfigUpdater, apiConfigManager);
    }
}
