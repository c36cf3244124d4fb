/*
 * Singleton factory that holds the logger, operation factory, executor, authentication manager and
 * converter shared by every FavoriteAsyncTask. Callers pass only the items, the favorite state and
 * the callback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.lcc.dv.DVOperationFactory;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.dv.DvOperationExecutor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FavoriteAsyncTaskFactoryImpl implements FavoriteAsyncTaskFactory {
    private final DvOperationExecutor executor;

    private final DVOperationFactory operationFactory;

    private final Converter converter;

    private final AuthenticationManager authManager;

    private final Log log;

    @Inject
    public FavoriteAsyncTaskFactoryImpl(Log log,
            DVOperationFactory operationFactory,
            DvOperationExecutor executor,
            AuthenticationManager authManager,
            Converter converter) {
        this.log = log;
        this.operationFactory = operationFactory;
        this.executor = executor;
        this.authManager = authManager;
        this.converter = converter;
    }

    @Override
    public final FavoriteAsyncTask create(List<DescriptionItem> items, boolean favorite, GuiCallback callback) {
        // Each call returns a new task; the injected dependencies are shared across tasks and are
        // passed on in constructor order.
        return new FavoriteAsyncTask(log,
                operationFactory,
                executor,
                authManager,
                converter,
                items,
                favorite,
                callback);
    }
}
