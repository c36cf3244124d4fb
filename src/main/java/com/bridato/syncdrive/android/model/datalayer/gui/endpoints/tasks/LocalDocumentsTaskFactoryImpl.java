/*
 * Builds LocalDocumentsTask instances, supplying the injected Log and LocalDocumentsHandler so
 * that only the callback varies per call. The factory holds one handler reference, so every task
 * it creates shares that same handler instance, and each create call returns a new task.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDocumentsHandler;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalDocumentsTaskFactoryImpl implements LocalDocumentsTaskFactory {

    private final Log log;

    private final LocalDocumentsHandler documentsHandler;

    @Inject
    public LocalDocumentsTaskFactoryImpl(Log log, LocalDocumentsHandler documentsHandler) {
        super();
        this.log = log;
        this.documentsHandler = documentsHandler;
    }

    @Override
    public final LocalDocumentsTask create(ListGuiCallback<Boolean> callback) {
        return new LocalDocumentsTask(log, documentsHandler, callback);
    }

}
