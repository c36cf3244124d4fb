/*
 * Singleton injected factory that keeps the log, remote end point and dialog factory and builds a
 * new DeletePlaylistAction for the given activity on each create call.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeletePlaylistActionFactoryImpl implements DeletePlaylistActionFactory {

    private final Log log;
    private final RemoteDataEndPoint remoteDataEndPoint;
    private final DialogFactory dialogFactory;

    @Inject
    public DeletePlaylistActionFactoryImpl(Log log, ToastFactory toastFactory,
                                           RemoteDataEndPoint remoteDataEndPoint, DialogFactory dialogFactory) {
        this.log = log;
        this.remoteDataEndPoint = remoteDataEndPoint;
        this.dialogFactory = dialogFactory;
    }

    /**
     * A new instance per call, since each action keeps its own arguments, dialogs, listener and
     * request list.
     */
    @Override
    public final DeletePlaylistAction create(Activity activity) {
        return new DeletePlaylistAction(log, remoteDataEndPoint, dialogFactory, activity);
    }
}
