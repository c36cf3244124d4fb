package com.bridato.syncdrive.android.model.util.sync.mm;

/**
 * Progress also reports how many restored items were duplicates.
 */
public interface MessageManager$MessageRestoreListener {

    void onRestoreStarted();

    void onRestoreProgress(int completeSoFar, int messagesRestored, int callLogsRestored, int duplicates);

    void onRestoreCompleted();

    void onRestoreCancelled();

    void onRestoreFailed();

}
