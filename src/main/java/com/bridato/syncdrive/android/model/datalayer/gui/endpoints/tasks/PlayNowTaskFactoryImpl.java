/*
 * Creates PlayNowTask objects for a callback and request code, handing each one the injected Log
 * and the Provider<PlayNowHandler> rather than a handler, so the handler is obtained only when a
 * task executes. Each create call returns a new task, and the request code is passed through as
 * given.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class PlayNowTaskFactoryImpl implements PlayNowTaskFactory {

    private final Log log;

    private final Provider<PlayNowHandler> handlerProvider;

    @Inject
    public PlayNowTaskFactoryImpl(Log log, Provider<PlayNowHandler> handlerProvider) {
        super();
        this.log = log;
        this.handlerProvider = handlerProvider;
    }

    @Override
    public final PlayNowTask create(GuiCallback<Object> callback, int reqType) {
        return new PlayNowTask(log, handlerProvider, callback, reqType);
    }

}
