/*
 * A singleton that holds the injected collaborators and builds a new UpdateItemInfoAction on each
 * call. It adds the caller's context, item and number to these shared dependencies, so every
 * action shares the same recognizer, config, endpoint providers and dialog factory but keeps its
 * own state.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.content.Context;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class UpdateItemInfoActionFactoryImpl implements UpdateItemInfoActionFactory {

    /**
     * Shared by every action built here and passed through unchanged.
     */
    private final TypeRecognized typeRecognizer;

    private final ApiConfigManager apiConfig;

    private final Provider<LocalDataEndPoint> localEndPointProvider;

    private final Provider<RemoteDataEndPoint> remoteEndPointProvider;

    private final DialogFactory dialogFactory;

    /**
     * Endpoints are taken as providers, so the action only calls get() for the endpoint chosen by
     * MODE, and only when execute runs.
     */
    @Inject
    public UpdateItemInfoActionFactoryImpl(TypeRecognized typeRecognizer,
            ApiConfigManager apiConfig, Provider<LocalDataEndPoint> localEndPointProvider,
            Provider<RemoteDataEndPoint> remoteEndPointProvider, DialogFactory dialogFactory) {
        this.typeRecognizer = typeRecognizer;
        this.apiConfig = apiConfig;
        this.localEndPointProvider = localEndPointProvider;
        this.remoteEndPointProvider = remoteEndPointProvider;
        this.dialogFactory = dialogFactory;
    }

    @Override
    public final UpdateItemInfoAction create(Context context, DescriptionItem item, int user) {
        return new UpdateItemInfoAction(typeRecognizer, apiConfig, localEndPointProvider,
                remoteEndPointProvider, dialogFactory, context, item, user);
    }

}
