package com.bridato.syncdrive.android.model.datalayer.store;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;

/**
 * Progress object that saveFile updates in place before each callback; the values are plain
 * fields without synchronization.
 */
public class LocalFileManagerImpl$DownloadStatus implements RemoteFileManager.Status {

    long bytesTransferred = 0;
    long totalBytes = 0;

    @Override
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    @Override
    public long getTotalBytes() {
        return totalBytes;
    }
}
