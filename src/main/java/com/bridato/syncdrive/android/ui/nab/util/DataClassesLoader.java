/*
 * A support AsyncTaskLoader that computes the DataClass array with DataClass.getDataClasses on a
 * worker thread and caches it in dataClasses. The loader manager drives it: onStartLoading hands
 * back the cache and loads only when none exists or content changed, deliverResult stores each
 * result, and onReset drops the cache. The injected helpers are only passed through to
 * getDataClasses.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.Util.DBMappingXmlParser;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.util.BaInstalledHelper;

/**
 * Builds the data classes of the sign-up screen off the main thread (the list reads the settings
 * table and the dataclass statistics); the result is kept and handed again on the next start. The
 * DB mapping parser the screen passes is not needed to build the list.
 */
public class DataClassesLoader extends AsyncTaskLoader<DataClass[]> {

    private final ApiConfigManager apiConfigManager;
    private final BaseActivityUtils baseActivityUtils;
    private final NabUtil nabUtil;
    private final BaInstalledHelper baInstalledHelper;
    private final AuthenticationStorage authenticationStorage;

    /**
     * Last loaded array; null before the first load and after a reset, which is what makes
     * onStartLoading load.
     */
    private DataClass[] dataClasses;

    public DataClassesLoader(Context context, ApiConfigManager apiConfigManager, BaseActivityUtils baseActivityUtils,
            NabUtil nabUtil, BaInstalledHelper baInstalledHelper, DBMappingXmlParser dbMappingXmlParser,
            AuthenticationStorage authenticationStorage) {
        super(context);
        this.apiConfigManager = apiConfigManager;
        this.baseActivityUtils = baseActivityUtils;
        this.nabUtil = nabUtil;
        this.baInstalledHelper = baInstalledHelper;
        this.authenticationStorage = authenticationStorage;
    }

    @Override
    public DataClass[] loadInBackground() {
        // Runs on the loader's worker thread; getContext() is the application context the Loader
        // keeps, not the screen.
        return DataClass.getDataClasses(getContext(), apiConfigManager, nabUtil, baInstalledHelper,
                baseActivityUtils, authenticationStorage);
    }

    @Override
    public void deliverResult(DataClass[] data) {
        // The result is cached even while stopped, so the next start can hand it over without
        // loading again.
        dataClasses = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (dataClasses != null) {
            deliverResult(dataClasses);
        }
        // takeContentChanged also clears the changed flag, so one change causes one reload.
        if (takeContentChanged() || dataClasses == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Clearing the cache after cancelling makes the next start load from scratch.
        dataClasses = null;
    }
}
