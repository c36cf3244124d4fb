/*
 * Retitles the picker progress dialog on the UI thread when the download's pause state changes.
 */
package com.bridato.syncdrive.android.ui.gui.views;

import android.app.Activity;
import android.app.ProgressDialog;
import com.bridato.syncdrive.android.ui.R;

class Files$4$2 implements Runnable {
    final Activity activity;
    final ProgressDialog dialog;
    final Files$4 outer;
    final int status;

    Files$4$2(Files$4 callback, int status, Activity activity, ProgressDialog dialog) {
        outer = callback;
        this.status = status;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        int paused = 0;
        // Any nonzero status counts as paused and selects the paused title, and zero restores the
        // normal download title; for example, status 3 gives picker_download_paused_title.
        if (this.status != 0) {
            paused = 1;
        }
        int titleId;
        if (paused != 0) {
            titleId = R.string.picker_download_paused_title;
        } else {
            titleId = R.string.picker_download_title;
        }
        dialog.setTitle(activity.getString(titleId));
    }
}
