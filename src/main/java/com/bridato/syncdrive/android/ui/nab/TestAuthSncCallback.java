/*
 * Passes the result of the config download started by WifiLogin.testAuth to
 * handleWifiLoginPostExecuteForSncDownload, where a null exception means success.
 */
package com.bridato.syncdrive.android.ui.nab;

import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;

class TestAuthSncCallback implements SncConfigDownloadCallBack {
    final WifiLogin activity;

    TestAuthSncCallback(WifiLogin activity) {
        this.activity = activity;
    }

    @Override
    public void sncConfigDownloadSuccess(Exception e) {
        activity.handleWifiLoginPostExecuteForSncDownload(e);
    }
}
