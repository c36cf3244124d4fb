/*
 * Single callback with no arguments, named for a finished upload or download.
 */
package com.bridato.syncdrive.android.model.util;

public interface OnUploadDownloadFinished {

    void onUploadDownloadFinished();
}
