/*
 * Singleton injected factory that keeps the log, toast factory, dialog factory and playlist task
 * factory and builds a NewAlbumPlaylistAction for the given activity on each create call.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.NewPlayListTaskFactory;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NewAlbumPlaylistActionFactoryImpl implements NewAlbumPlaylistActionFactory {

    private final ToastFactory toastFactory;

    private final DialogFactory dialogFactory;
    private final Log log;
    private final NewPlayListTaskFactory taskFactory;

    /**
     * The dependencies are kept once and shared by every action this factory creates.
     */
    @Inject
    public NewAlbumPlaylistActionFactoryImpl(Log log, ToastFactory toastFactory,
                                             DialogFactory dialogFactory, NewPlayListTaskFactory taskFactory) {
        this.log = log;
        this.toastFactory = toastFactory;
        this.dialogFactory = dialogFactory;
        this.taskFactory = taskFactory;
    }

    /**
     * A new action per call, since each one keeps its own name, group type, dialog and listener.
     */
    @Override
    public final NewAlbumPlaylistAction create(Activity activity) {
        return new NewAlbumPlaylistAction(log, toastFactory, dialogFactory, taskFactory, activity);
    }
}
