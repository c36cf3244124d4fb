/*
 * Callback contract through which sync work reports lifecycle, progress, counts, status text,
 * error codes and backup state changes, and queries the listener for cancellation and for the
 * FileAction to use. It also carries start and finish hooks for backup, upload and restore, a
 * finish hook for download, message-list changes, and notices about storage space and message
 * sync.
 */
package com.bridato.syncdrive.android.model.application;

import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;

import java.util.List;

public interface SyncListener {

    void onSyncStarted();

    void onSyncComplete();

    void onSyncCancelled();

    void onErrorCode(int errorCode);

    /**
     * The one status query here that flows back to the sync: the listener answers whether the work
     * should stop.
     */
    boolean isCancelled();

    void onProgressChanged(int percent);

    void onItemCountChanged(int countSynced);

    void onCountChanged(int count);

    void onStatusMessage(String statusMessage);

    void onSyncStateChanged(boolean isRunning);

    void onBackupStateChanged(SyncUtils.BACKUP_STATE newState, SyncUtils.BACKUP_INFO newInfo,
                              boolean startNewIfNeeded);

    FileAction createFileAction(boolean clearOldThreads, boolean clearPartial);

    FileAction getFileAction(boolean addMoreThreads);

    void onMessagesAdded(List<MessageType> messages);

    void onMessagesRemoved(List<MessageType> messages);
    
    void onBackupStarted();
    
    void onBackupFinished();
    
    void onUploadStarted();
    
    void onUploadFinished();
    
    void onRestoreStarted();
    
    void onRestoreFinished();
    
    void onDownloadFinished();

    /**
     * The sync found too little room on the device to go on.
     */
    void onNotEnoughSpace();

    /**
     * The message (SMS, MMS, call log) backup started and finished.
     */
    void onMessageSyncNotice();

    void onMessageSyncAlert();

}
