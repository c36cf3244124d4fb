package com.bridato.syncdrive.android.model.nab;

/**
 * Called when SncConfigTask has finished authenticating with the stored NAB tokens.
 */
public interface SncConfigDownloadCallBack {

    /**
     * @param e null on success, else the error that stopped the download
     */
    void sncConfigDownloadSuccess(Exception e);
}
