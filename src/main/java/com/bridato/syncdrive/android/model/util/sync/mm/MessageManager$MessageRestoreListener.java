package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * Progress gives the call logs and messages restored so far and the counts expected of each.
 */
public interface MessageManager$MessageRestoreListener {

    void onRestoreStarted();

    void onRestoreProgress(int callLogsRestored, int messagesRestored, int callLogsTotal, int messagesTotal);

    void onRestoreCompleted();

    void onRestoreCancelled();

    void onRestoreFailed();

}
