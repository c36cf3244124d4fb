package com.bridato.syncdrive.android.ui.gui.views;

import android.content.DialogInterface;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.transport.AdHocDownloader$AdHocDownloaderCallback;

/**
 * Negative-button handler for the picker dialog; it has the same effect as the cancel listener.
 */
class Files$3 implements DialogInterface.OnClickListener {
    final Bundle bundle;
    final AdHocDownloader$AdHocDownloaderCallback callback;
    final Files files;

    Files$3(Files files, Bundle bundle, AdHocDownloader$AdHocDownloaderCallback callback) {
        this.files = files;
        this.bundle = bundle;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Set first so that onError re-enables the picker action after a user cancel.
        files.cancelled = true;
        files.adHocDownloader.cancelBundleRequest(bundle, callback);
    }
}
