/*
 * Callbacks for a backup run: start, completion, total counts and items completed, each split into
 * messages and call logs.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

public interface MessageManager$MessageBackupListener {

    void onCountUpdate(int messagesCount, int callLogsCount);

    void onBackupStarted();

    void onBackupCompleted();

    void onProgress(int messagesCompleted, int callLogsCompleted);

}
