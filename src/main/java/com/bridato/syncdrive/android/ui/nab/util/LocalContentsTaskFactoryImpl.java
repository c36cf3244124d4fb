/*
 * Builds LocalContentsTask instances, supplying the injected context, log and checker provider so
 * callers pass only the result handler.
 */
package com.bridato.syncdrive.android.ui.nab.util;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.nab.ILocalContentsTaskCompleted;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * One factory is shared; it keeps no per-task state, and each call returns a new task.
 */
@Singleton
public class LocalContentsTaskFactoryImpl implements LocalContentsTaskFactory{

    private final Context context;
    private final Log log;
    private final Provider<LocalDescriptionChecker> localDescriptionCheckerProvider;

    @Inject
    public LocalContentsTaskFactoryImpl(Context context, Log log, Provider<LocalDescriptionChecker> localDescriptionCheckerProvider) {
        this.context = context;
        this.log = log;
        this.localDescriptionCheckerProvider = localDescriptionCheckerProvider;
    }

    @Override
    public LocalContentsTask newLocalContentsTask(ILocalContentsTaskCompleted localContentsResultHandler) {
        // Passing a null handler makes the task write its size map to preferences instead of
        // delivering it.
        return new LocalContentsTask(context,log, localDescriptionCheckerProvider, localContentsResultHandler);
    }
}
