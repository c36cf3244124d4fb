/*
 * Builds ProgressiveDownloadHandler objects by joining the activity, action, listener and size
 * given per call with a log, a file manager, a dialog factory and a warning factory injected once
 * into this singleton.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.app.Activity;

import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileAction;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProgressiveDownloadHandlerFactoryImpl implements ProgressiveDownloadHandlerFactory {
    private final Log log;
    private final LocalFileManager localFileManager;
    private final DialogFactory dialogFactory;
    private final WarningFactory warningFactory;

    /**
     * The four collaborators are fixed at injection and passed unchanged to every handler.
     */
    @Inject
    public ProgressiveDownloadHandlerFactoryImpl(Log log, LocalFileManager localFileManager,
            DialogFactory dialogFactory, WarningFactory warningFactory) {
        this.log = log;
        this.localFileManager = localFileManager;
        this.dialogFactory = dialogFactory;
        this.warningFactory = warningFactory;
    }


    /**
     * Every call builds a new handler, which shows its dialog at once. The call also replaces the
     * original size that all such handlers share.
     */
    @Override
    public final ProgressiveDownloadHandler create(Activity activity, DownloadFileAction downloadAction,
            FileActionListener listener, long originalSize) {
        return new ProgressiveDownloadHandler(activity, downloadAction, listener, originalSize, log,
                localFileManager, dialogFactory, warningFactory);
    }
}
