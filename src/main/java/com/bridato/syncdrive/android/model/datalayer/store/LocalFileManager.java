/*
 * Declares the operations for writing a downloaded content stream to a local file while tracking
 * byte counts, handling pause, resume and cancel, and checking storage space and file
 * completeness. LocalFileManagerImpl runs saveFile on one thread while pause, resume and cancel
 * come from others.
 */
package com.bridato.syncdrive.android.model.datalayer.store;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileContentInfo;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.store.exceptions.LocalFileException;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;
import com.bridato.syncdrive.android.model.transport.FileTask$Callback;

import java.io.File;

public interface LocalFileManager {

    int getMaxRetries();

    /**
     * LocalFileManagerImpl puts the written file in destinationFile[0], or null there after a
     * cancel, and returns the file's path or null.
     */
    Path saveFile(boolean partialFlag, RemoteFileManager.Status status, FileContentInfo fileContentInfo,
            String basePath, FileTask$Callback<Path> callback, File[] destinationFile) throws LocalFileException, ModelException;

    Boolean checkWriteAccess(long size);

    long getAvailableBytes();

    long getTotalBytes();

    long getDownloadedBytes();

    int getDownloadState();

    void setDownloadState(int state);

    void setOffset(long offset);

    void reset(boolean resetStatus);

    void pauseDownload();

    void resumeDownload();

    void cancelDownload();

    String getFilePath();

    boolean fileExists(String path);

    boolean isFileComplete(FileCacheInfo fileCacheInfo);

    void waitUntilNotified();

    boolean isPaused();

    boolean isBelowMinimumSpace(long contentLength);
}
