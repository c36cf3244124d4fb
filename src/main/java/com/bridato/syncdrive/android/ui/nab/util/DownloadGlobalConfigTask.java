/*
 * An AsyncTask that fetches the global config in doInBackground, selects a single carrier only
 * after a fetch that returned something, and turns the outcome into one handler message in
 * onPostExecute.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.os.Handler;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;

/**
 * Downloads the global config off the main thread and selects the carrier when it holds only one;
 * the handler then gets message 0 (config loaded) or 1 (download failed).
 */
public class DownloadGlobalConfigTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = DownloadGlobalConfigTask.class.getSimpleName();

    private final Handler mainHandle;
    private final Log log;
    private final ApiConfigUpdater apiConfigUpdater;
    private final ApiConfigManager apiConfigManager;

    public DownloadGlobalConfigTask(Handler mainHandle, Log log, ApiConfigUpdater apiConfigUpdater,
            ApiConfigManager apiConfigManager) {
        super(log);
        this.mainHandle = mainHandle;
        this.log = log;
        this.apiConfigUpdater = apiConfigUpdater;
        this.apiConfigManager = apiConfigManager;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // A null fetch result counts as failure, like an exception, and no carrier is
            // selected.
            if (apiConfigUpdater.fetchGlobalConfig() == null) {
                log.debug(TAG, "global config download returned no carrier");
                return Boolean.FALSE;
            }
            // Reached only after a non-null fetch, so the order is always fetch first, then
            // select.
            apiConfigManager.selectSingleCarrier();
            return Boolean.TRUE;
        } catch (ModelException e) {
            // The error is logged and turned into FALSE, so the handler only ever sees message 1,
            // never the exception.
            log.error(TAG, "global config download failed: %s", e.getMessage());
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        // With no handler the result is dropped.
        if (mainHandle != null) {
            // Boolean.TRUE.equals also maps a null result to message 1.
            mainHandle.sendEmptyMessage(Boolean.TRUE.equals(downloaded) ? 0 : 1);
        }
    }
}
