package com.bridato.syncdrive.android.ui.gui.views;

import android.content.DialogInterface;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.transport.AdHocDownloader$AdHocDownloaderCallback;

/**
 * Back press or outside tap: marks the download as user-cancelled, then cancels it.
 */
class Files$2 implements DialogInterface.OnCancelListener {
    final Bundle bundle;
    final AdHocDownloader$AdHocDownloaderCallback callback;
    final Files files;

    Files$2(Files files, Bundle bundle, AdHocDownloader$AdHocDownloaderCallback callback) {
        this.files = files;
        this.bundle = bundle;
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Must be set before cancelDownload so that onError sees the cancellation.
        files.cancelled = true;
        files.adHocDownloader.cancelBundleRequest(bundle, callback);
    }
}
