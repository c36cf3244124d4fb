/*
 * Callbacks for a URL download: the fetched text, or the failing URL with its exception.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

public interface URLDownloaderTask$OnDownloadCompleteListener {
    void onDownloadComplete(String result);

    void onDownloadFailed(String url, Exception e);
}
