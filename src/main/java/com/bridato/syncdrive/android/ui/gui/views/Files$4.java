/*
 * Receives the lifecycle events of one ad-hoc download started by Files.showItem and shows them in
 * the UI. The finished file is opened or handed to the content picker, and the progress dialog is
 * dismissed both on success and on finish. In picker mode, progress and pause changes update the
 * horizontal progress dialog. These updates are posted to the UI thread, because Android views
 * must be changed there.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManagerImpl$DownloadStatus;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader$AdHocDownloaderCallback;
import com.bridato.syncdrive.android.ui.gui.fragments.ContentPicker;

class Files$4 extends AdHocDownloader$AdHocDownloaderCallback {
    /**
     * Fixed when Files.showItem creates the callback, so later changes to the picker state do not
     * affect this download.
     */
    final boolean isPicker;
    final Files files;

    Files$4(Files files, boolean isPicker) {
        super();
        this.files = files;
        this.isPicker = isPicker;
    }

    @Override
    public final void onDownloaded(Object response, Bundle b) {
        String localPath = b.getString("localPath");
        if (isPicker) {
            ((ContentPicker) files.pagingActivity).onNameChosen(localPath);
        } else {
            files.openLocalFile(localPath);
        }
        // The dialog is dismissed after the file is handed on, and only while the paging activity
        // is set.
        if (files.pagingActivity != null) {
            files.dialogFactory.dismissDialog(files.pagingActivity.getActivity2(), files.dialog);
        }
    }

    @Override
    public final boolean onFinishedWithBundle(Bundle data) {
        if (isPicker) {
            ((ContentPicker) files.pagingActivity).setActionEnabled(files.cancelled);
        }
        if (files.pagingActivity != null) {
            files.dialogFactory.dismissDialog(files.pagingActivity.getActivity2(), files.dialog);
        }
        return false;
    }

    @Override
    public final void onProgressChange(RemoteFileManager.Status status) {
        int progress = 0;
        if (isPicker) {
            Dialog dialog = files.dialog;
            if (dialog instanceof ProgressDialog && (status instanceof LocalFileManagerImpl$DownloadStatus)) {
                LocalFileManagerImpl$DownloadStatus downloadStatus = (LocalFileManagerImpl$DownloadStatus) status;
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                // Both counts must be positive, which also keeps the division below from dividing
                // by zero; otherwise the bar shows 0.
                boolean hasProgress = downloadStatus.getTotalBytes() > 0
                        && downloadStatus.getBytesTransferred() > 0;
                if (hasProgress) {
                    // For example, 512 of 2048 bytes gives floor(100.0 * 512 / 2048) = 25. The
                    // double arithmetic keeps long division from truncating to 0 before scaling.
                    progress = (int) Math.floor(100.0 * downloadStatus.getBytesTransferred()
                            / downloadStatus.getTotalBytes());
                }
                // Copied into an effectively final local so that the Runnable below can capture
                // it, since progress is reassigned.
                int percentage = progress;
                Activity activity = files.pagingActivity.getActivity2();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progressDialog.setProgress(percentage);
                        }
                    });
                }
            }
        }
    }

    @Override
    public final void onPauseChanged(int status, boolean running) {
        if (isPicker) {
            Dialog dialog = files.dialog;
            if (dialog instanceof ProgressDialog) {
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                Activity activity = files.pagingActivity.getActivity2();
                if (activity != null) {
                    activity.runOnUiThread(new Files$4$2(this, status, activity, progressDialog));
                }
            }
        }
    }
}
