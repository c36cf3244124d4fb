/*
 * Creates ProgressBarHandler instances by combining the activity and action given per call with a
 * file manager, a dialog factory, a log and a warning factory that are injected once.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.app.Activity;

import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileAction;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProgressBarHandlerFactoryImpl implements ProgressBarHandlerFactory {

    private final LocalFileManager localFileManager;
    private final DialogFactory dialogFactory;
    private final Log log;
    private final WarningFactory warningFactory;

    /**
     * Injected once; the four collaborators stay unchanged for every handler this factory builds.
     */
    @Inject
    public ProgressBarHandlerFactoryImpl(LocalFileManager localFileManager,
            DialogFactory dialogFactory,
            Log log,
            WarningFactory warningFactory) {
        this.localFileManager = localFileManager;
        this.dialogFactory = dialogFactory;
        this.log = log;
        this.warningFactory = warningFactory;
    }

    /**
     * Each call yields a fresh handler tied to one activity. All handlers from this singleton
     * share one LocalFileManager, whose offset onDownloadComplete moves.
     */
    @Override
    public final ProgressBarHandler create(Activity activity, DownloadFileAction downloadAction) {
        return new ProgressBarHandler(activity, downloadAction, localFileManager, dialogFactory, log, warningFactory);
    }
}
