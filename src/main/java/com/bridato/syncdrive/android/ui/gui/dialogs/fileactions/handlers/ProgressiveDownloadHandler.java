/*
 * Shows a waiting dialog as soon as a file starts to download, then opens the file for playback on
 * the first progress report. It passes the local path and sizes to a FileActionListener through
 * the action's arguments. Most callbacks are empty; only updateProgress, onError and
 * dismissDialogs act, and all three work on the one dialog made in the constructor.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.app.Activity;
import android.app.Dialog;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileAction;

public class ProgressiveDownloadHandler extends AbstractProgressHandler {
    /**
     * Static, so it holds the value from the most recently built handler, and every instance
     * writes that value into the orginal_size argument.
     */
    private static Long originalSize;
    DownloadFileAction downloadAction;
    private Dialog dialog;
    private Log log;
    private LocalFileManager localFileManager;
    private WarningFactory warningFactory;

    private FileActionListener listener;
    /**
     * Set on the first progress update and never cleared, so the listener is called at most once
     * per handler.
     */
    private boolean playerOpened;

    /**
     * Shows the buffering dialog at once; it goes when the first data has arrived.
     */
    public ProgressiveDownloadHandler(Activity activity, DownloadFileAction downloadAction,
            FileActionListener listener, long originalSize, Log log, LocalFileManager localFileManager,
            DialogFactory dialogFactory, WarningFactory warningFactory) {
        super(activity);
        this.downloadAction = downloadAction;
        this.listener = listener;
        ProgressiveDownloadHandler.originalSize = originalSize;
        this.log = log;
        this.localFileManager = localFileManager;
        this.warningFactory = warningFactory;
        this.dialog = dialogFactory.createProgressDialog(activity, false, null, null);
        dialogFactory.showDialog(activity, dialog);
    }

    @Override
    public final void onMessage(int totalBytesTransferred, String description, String szMessage) { }

    @Override
    public final void onCancelled(boolean deleteFile) { }

    @Override
    public final void onDownloadComplete(Path sourceFile) { }

    @Override
    public final void onError(String errorMsg) {
        // The log line records whether playback had already been handed to the listener when the
        // error came.
        dismissDialogs();
        warningFactory.showWarning(activity, errorMsg);
        log.debug("..fileactions.handlers.ProgressiveDownloadHandler", "onError(), mPlayerOpened = %b", playerOpened);
    }

    @Override
    public final void updateProgress(int currentTransferedSize) {
        log.debug("..fileactions.handlers.ProgressiveDownloadHandler", "updateProgress(%d)", currentTransferedSize);
        if (dialog.isShowing()) {
            dismiss(dialog);
            // the player is opened once, on the first progress update
            if (!playerOpened) {
                playerOpened = true;
                // localPath is stored even without a listener. size and orginal_size are added
                // only when a listener exists; size is the byte count available so far, not the
                // full length.
                downloadAction.getArguments().putString("localPath", localFileManager.getFilePath());
                if (listener != null) {
                    downloadAction.getArguments().putLong("size", localFileManager.getAvailableBytes());
                    downloadAction.getArguments().putLong("orginal_size", originalSize);
                    listener.onActionAccepted(downloadAction);
                }
            }
        }
    }

    @Override
    public final void hideDialog() { }

    @Override
    public final void dismissDialogs() {
        dismiss(dialog);
    }

    @Override
    public final void showProgressDialog(String title, boolean isResume) { }

    @Override
    public final void setTitle(String title) { }

    @Override
    public final synchronized void setDescription(String txt) {
        log.debug("..fileactions.handlers.ProgressiveDownloadHandler", "setDescription(): ignored");
    }
}
