/*
 * Implements the handler factory as one injected singleton that holds the collaborators every
 * local task handler needs and passes them into each new BackgroundLocalTaskHandler. Both methods
 * build a fresh handler on every call with the same six shared collaborators, and the second one
 * also hands over a listener and a request. Nothing else is stored, so the factory keeps no
 * per-request state between calls.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalDataEndPointImpl;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowserFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.requestqueue.OnRequestDoneListener;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class BackgroundLocalTaskHandlerFactoryImpl implements BackgroundLocalTaskHandlerFactory {

    private final LocalDescriptionHelper descriptionHelper;
    private final Log log;
    private final LocalFileBrowserFactory fileBrowserFactory;
    private final LocalDescriptionFactory descriptionFactory;
    private final LocalDetailDescriptionFactory detailDescriptionFactory;
    /**
     * Kept as a javax.inject Provider rather than an instance, so each handler can call get() for
     * a PlayNowHandler when it needs one instead of receiving one at construction.
     */
    private final Provider<PlayNowHandler> playNowHandlerProvider;

    @Inject
    public BackgroundLocalTaskHandlerFactoryImpl(LocalDescriptionHelper descriptionHelper, Log log,
            LocalFileBrowserFactory fileBrowserFactory, LocalDescriptionFactory descriptionFactory,
            LocalDetailDescriptionFactory detailDescriptionFactory,
            Provider<PlayNowHandler> playNowHandlerProvider) {
        this.descriptionHelper = descriptionHelper;
        this.log = log;
        this.fileBrowserFactory = fileBrowserFactory;
        this.descriptionFactory = descriptionFactory;
        this.detailDescriptionFactory = detailDescriptionFactory;
        this.playNowHandlerProvider = playNowHandlerProvider;
    }

    @Override
    public final BackgroundLocalTaskHandler createTaskHandler() {
        // A new handler is built on each call and none is cached, so two calls give two separate
        // objects that share only the injected collaborators.
        return new BackgroundLocalTaskHandler(descriptionHelper, log, fileBrowserFactory, descriptionFactory,
                detailDescriptionFactory, playNowHandlerProvider);
    }

    @Override
    public final BackgroundLocalTaskHandler createTaskHandler(
            OnRequestDoneListener<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> aListener,
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, LocalDataEndPointImpl.LocalModelRequestParam<QueryDto>> aRequest) {
        // The listener and request are passed through unchanged after the shared collaborators, in
        // the order the handler constructor takes them.
        return new BackgroundLocalTaskHandler(descriptionHelper, log, fileBrowserFactory,
                 descriptionFactory, detailDescriptionFactory, playNowHandlerProvider,
                 aListener, aRequest);
    }
}
