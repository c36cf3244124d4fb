/*
 * Singleton that holds the injected log, toast, dialog and task factories and passes them into
 * each new UpdatePlaylistsAlbumsAction. The caller supplies the activity, the group item and the
 * showDialog flag.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.UpdatePlaylistsAlbumsTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpdatePlaylistsAlbumsActionFactoryImpl implements UpdatePlaylistsAlbumsActionFactory {
    private final Log log;

    private final ToastFactory toastFactory;

    private final DialogFactory dialogFactory;

    private final UpdatePlaylistsAlbumsTaskFactory taskFactory;

    @Inject
    public UpdatePlaylistsAlbumsActionFactoryImpl(Log log, ToastFactory toastFactory,
            DialogFactory dialogFactory,
            UpdatePlaylistsAlbumsTaskFactory taskFactory) {
        this.log = log;
        this.toastFactory = toastFactory;
        this.dialogFactory = dialogFactory;
        this.taskFactory = taskFactory;
    }

    @Override
    public final UpdatePlaylistsAlbumsAction create(Activity activity, GroupDescriptionItem groupDescriptionItem, boolean showDialog) {
        return new UpdatePlaylistsAlbumsAction(this.log, this.toastFactory, this.dialogFactory, this.taskFactory, activity, groupDescriptionItem, showDialog);
    }
}
