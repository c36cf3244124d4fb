/*
 * Defines per-type counts and backed-up/restored checks, plus backup and restore as
 * FutureTask<Boolean>. Each operation reports progress through its listener and carries a
 * transaction id.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import java.util.List;
import java.util.concurrent.FutureTask;

public interface MessageManager {

    int getCount(MessageType type) throws MessageException;

    boolean isBackedUp(MessageType type) throws MessageException;

    boolean isRestored(MessageType type) throws MessageException;

    FutureTask<Boolean> backup(MessageManager$MessageBackupListener messageBackupListener, boolean forceUnlimited, List<MessageType> registeredPims, String transactionId);

    /**
     * The expected call log and message counts are the totals for a restore.
     */
    FutureTask<Boolean> restore(MessageManager$MessageRestoreListener messageRestoreListener, boolean skipExisting, List<MessageType> registeredPims, String transactionId, int expectedCallLogs, int expectedMessages);

}
