/*
 * Produces DeleteFileAction instances for an activity and supplies the collaborators this class
 * receives by injection. One instance holds the log, storage-meter factory, toast factory, remote
 * end point, dialog factory and Appenrich. Each create() call returns a new action that shares
 * those collaborators but is bound to the activity passed in, so delete state is never carried
 * from one action to the next.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Under javax.inject, one factory is kept per injector; all its fields are final, so every caller
 * shares the same unchanging set of collaborators.
 */
@Singleton
public class DeleteFileActionFactoryImpl implements DeleteFileActionFactory {
    private final Log log;
    private final StorageMeterTaskFactory storageMeterTaskFactory;
    private final ToastFactory toastFactory;
    private final RemoteDataEndPoint remoteDataEndPoint;
    private final DialogFactory dialogFactory;
    private final Appenrich appenrich;

    @Inject
    public DeleteFileActionFactoryImpl(Log log, StorageMeterTaskFactory storageMeterTaskFactory,
            ToastFactory toastFactory, RemoteDataEndPoint remoteDataEndPoint,
            DialogFactory dialogFactory, Appenrich appenrich) {
        this.log = log;
        this.storageMeterTaskFactory = storageMeterTaskFactory;
        this.toastFactory = toastFactory;
        this.remoteDataEndPoint = remoteDataEndPoint;
        this.dialogFactory = dialogFactory;
        this.appenrich = appenrich;
    }

    /**
     * The argument order follows DeleteFileAction's constructor, with the activity last.
     */
    @Override
    public final DeleteFileAction create(Activity activity) {
        return new DeleteFileAction(log, storageMeterTaskFactory, toastFactory, remoteDataEndPoint, dialogFactory, appenrich, activity);
    }

}
