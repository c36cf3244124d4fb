/*
 * Passes the result of the config download started in WifiLoginAuthCallback.success back to the
 * activity, which it reaches through the auth callback's activity field.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;

class SncDownloadCallback implements SncConfigDownloadCallBack {
    final WifiLoginAuthCallback authInterface;

    SncDownloadCallback(WifiLoginAuthCallback authCallback) {
        this.authInterface = authCallback;
    }

    @Override
    public void sncConfigDownloadSuccess(Exception e) {
        authInterface.activity.handleWifiLoginPostExecuteForSncDownload(e);
    }
}
