/*
 * Defines the callbacks a download reports to while it runs (message, progress, completion,
 * cancel, error) and leaves each one to a subclass. The class itself holds only the activity those
 * callbacks draw over. Two shared helpers close dialogs: closeDialog may be called from any thread
 * because it hops to the activity's UI thread before calling dismiss.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.handlers;

import android.app.Activity;
import android.app.Dialog;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

/**
 * Shows how a download of one file runs, over the activity that started it: its progress, its
 * end, its cancelling and its errors.
 */
public abstract class AbstractProgressHandler {

    /**
     * May be null; closeDialog then schedules nothing.
     */
    protected final Activity activity;

    protected AbstractProgressHandler(Activity activity) {
        this.activity = activity;
    }

    public abstract void onMessage(int totalBytesTransferred, String description, String szMessage);

    public abstract void setTitle(String title);

    public abstract void hideDialog();

    public abstract void dismissDialogs();

    public abstract void showProgressDialog(String title, boolean isResume);

    public abstract void updateProgress(int currentTransferedSize);

    public abstract void setDescription(String txt);

    public abstract void onDownloadComplete(Path sourceFile);

    public abstract void onCancelled(boolean deleteFile);

    public abstract void onError(String errorMsg);

    /**
     * Dismisses the dialog on the activity's main thread.
     */
    protected final void closeDialog(final Dialog dialog) {
        // With a null dialog or a null activity nothing is posted, so the dialog stays as it is.
        if (dialog != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss(dialog);
                }
            });
        }
    }

    /**
     * Dismisses the dialog if it shows; call on the main thread.
     */
    protected final void dismiss(Dialog dialog) {
        // A dialog that is not showing is left alone, so repeated close calls are harmless.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the dialog's window went with its activity
            }
        }
    }
}
