/*
 * Builds a new NabSyncServiceHandler on every call, passing the caller's result handler together
 * with the injected Context and Log. The factory is a singleton, so every handler it makes shares
 * those two objects, while each handler reports to its own result handler.
 */
package com.bridato.syncdrive.android.model.nab;

import android.content.Context;

import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NabSyncServiceHandlerFactoryImpl implements NabSyncServiceHandlerFactory {

    private final Context context;

    private final Log log;

    @Inject
    public NabSyncServiceHandlerFactoryImpl(Context context, Log log) {
        this.context = context;
        this.log = log;
    }

    @Override
    public NabSyncServiceHandler newNabSyncServiceHandler(NabResultHandler resultHandler) {
        return new NabSyncServiceHandler(context, log, resultHandler);
    }
}
