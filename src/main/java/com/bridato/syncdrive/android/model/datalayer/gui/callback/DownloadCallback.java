/*
 * File task callback for downloads that also receives the HTTP status code through onStatus.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.callback;

import com.bridato.syncdrive.android.model.transport.FileTask$Callback;

/**
 * Callback of a download's file task; also told the HTTP status of the answer.
 */
public interface DownloadCallback<T> extends FileTask$Callback<T> {

    void onStatus(int statusCode);
}
