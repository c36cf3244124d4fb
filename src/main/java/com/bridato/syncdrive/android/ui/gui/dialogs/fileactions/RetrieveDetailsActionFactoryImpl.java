/*
 * Creates RetrieveDetailsAction instances bound to a given activity, passing on the dependencies
 * it receives through injection. Each create call yields a new action, so per-execute state is
 * never shared between callers. The end point providers are passed through unchanged, so each
 * action obtains its local or remote end point only when execute runs.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Singleton scope keeps one factory per injector, while each action it makes is new.
 */
@Singleton
public class RetrieveDetailsActionFactoryImpl implements RetrieveDetailsActionFactory {
    private final Log log;

    private final TypeRecognized typeRecognizer;

    private final ApiConfigManager apiConfigManager;

    private final Provider<LocalDataEndPoint> localEndPointProvider;

    private final Provider<RemoteDataEndPoint> remoteEndPointProvider;

    private final DialogFactory dialogFactory;

    private final Converter converter;

    private final CsDaoOperation daoOperation;

    /**
     * Every dependency comes from the injector; only the activity varies per action.
     */
    @Inject
    public RetrieveDetailsActionFactoryImpl(Log log, TypeRecognized typeRecognizer,
            ApiConfigManager apiConfigManager, Provider<LocalDataEndPoint> localEndPointProvider,
            Provider<RemoteDataEndPoint> remoteEndPointProvider, DialogFactory dialogFactory,
            Converter converter, CsDaoOperation daoOperation) {
        this.log = log;
        this.typeRecognizer = typeRecognizer;
        this.apiConfigManager = apiConfigManager;
        this.localEndPointProvider = localEndPointProvider;
        this.remoteEndPointProvider = remoteEndPointProvider;
        this.dialogFactory = dialogFactory;
        this.converter = converter;
        this.daoOperation = daoOperation;
    }

    @Override
    public final RetrieveDetailsAction create(Activity activity) {
        return new RetrieveDetailsAction(log, typeRecognizer, apiConfigManager,
                localEndPointProvider, remoteEndPointProvider, dialogFactory, converter,
                daoOperation, activity);
    }
}
