/*
 * Receives the service's config-download callback and ignores both the call and the exception
 * passed in.
 */
package com.bridato.syncdrive.android.model.nab;

class SyncManagerService$10 implements SncConfigDownloadCallBack {
    final SyncManagerService service;

    SyncManagerService$10(SyncManagerService service) {
        this.service = service;
    }

    @Override
    public void sncConfigDownloadSuccess(Exception e) {
    }
}
