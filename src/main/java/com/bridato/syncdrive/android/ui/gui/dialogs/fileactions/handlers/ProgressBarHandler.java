/*
 * Shows download progress in a horizontal progress dialog on the given activity and reacts to the
 * end states of a DownloadFileAction. showProgressDialog creates the dialog and wires its cancel
 * to the action. updateProgress then pushes byte counts to that dialog by posting to the UI
 * thread. On completion the handler records the final size in the action's arguments and returns
 * control through completeDownload; on error it closes its dialogs and shows a warning. The dialog
 * field is cleared after dismissal, so late progress calls find nothing to update.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileAction;

public class ProgressBarHandler extends AbstractProgressHandler {

    Dialog progressDialog = null;
    /**
     * Package-visible so that ProgressBarHandlerCancelListener, in this package, can call cancel
     * on it.
     */
    DownloadFileAction downloadAction;
    Dialog cancelDialog = null;

    private Dialog dismissDialog = null;
    /**
     * Set by dismissDialogs and cleared again when showProgressDialog makes a new dialog.
     */
    boolean dismissed = false;

    private LocalFileManager localFileManager;
    private DialogFactory dialogFactory;
    private Log log;
    private WarningFactory warningFactory;

    public ProgressBarHandler(Activity activity, DownloadFileAction downloadAction,
            LocalFileManager localFileManager, DialogFactory dialogFactory, Log log, WarningFactory warningFactory) {
        super(activity);
        this.downloadAction = downloadAction;
        this.localFileManager = localFileManager;
        this.dialogFactory = dialogFactory;
        this.log = log;
        this.warningFactory = warningFactory;
    }

    @Override
    public final void onMessage(int totalBytesTransferred, String description, String szMessage) {
    }

    @Override
    public final void setTitle(String title) {
    }

    @Override
    public final void hideDialog() {
        closeDialog(dismissDialog);
    }

    @Override
    public final void dismissDialogs() {
        dismissOnUiThread(progressDialog);
        progressDialog = null;
        dismissOnUiThread(cancelDialog);
        dismissed = true;
    }

    @Override
    public final void showProgressDialog(String title, boolean isResume) {
        progressDialog = dialogFactory.createProgressDialog(activity, false,
                activity.getString(R.string.progress_downloading), new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        downloadAction.cancel();
                    }
                });
        // The factory returns a plain Dialog. Only a real ProgressDialog can take the bar style
        // and, later, numeric progress.
        if (progressDialog instanceof ProgressDialog) {
            ((ProgressDialog) progressDialog).setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        dismissed = false;
    }

    @Override
    public final void updateProgress(final int currentTransferedSize) {
        log.verbose("..fileactions.handlers.ProgressBarHandler", "updateProgress(%d)", currentTransferedSize);
        // The value is set inside a runnable posted to the UI thread. The instanceof check also
        // turns a null dialog, after dismissal, into a no-op.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog instanceof ProgressDialog) {
                        ((ProgressDialog) progressDialog).setProgress(currentTransferedSize);
                    }
                }
            });
        }
    }

    /**
     * Dismisses on the UI thread and only when the dialog is still showing. A null dialog or a
     * null activity skips the dismissal entirely.
     */
    private void dismissOnUiThread(final Dialog dismissedDialog) {
        if (dismissedDialog != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dismissedDialog.isShowing()) {
                        dismiss(dismissedDialog);
                    }
                }
            });
        }
    }

    @Override
    public final synchronized void setDescription(String txt) {
        log.debug("..fileactions.handlers.ProgressBarHandler", "setDescription(): ignored");
    }

    @Override
    public final void onDownloadComplete(Path sourceFile) {
        // Stores the full length as the size argument and moves the offset to the end, so the file
        // reads as fully written before completeDownload runs.
        downloadAction.getArguments()
                .putLong("size", localFileManager.getTotalBytes());
        localFileManager.setOffset(localFileManager.getTotalBytes());
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   downloadAction.completeDownload();
                }
            });
        }
        // The dialog reference is passed before the field is cleared. The posted runnable keeps
        // that reference, so clearing the field does not stop the dismissal.
        dismissOnUiThread(progressDialog);
        progressDialog = null;
    }

    @Override
    public final void onCancelled(boolean deleteFile) {
        dismiss(cancelDialog);
    }

    @Override
    public final void onError(String errorMsg) {
        // Clearing the dialogs first means any progress call that arrives after the error finds a
        // null dialog.
        dismissDialogs();
        warningFactory.showWarning(activity, errorMsg);
    }
}
