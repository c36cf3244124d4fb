/*
 * Runs message backup and restore as cancellable FutureTasks over per-type stores looked up in the
 * parameters map. A backup first deletes the server copies of messages that are gone from the
 * phone. It then uploads, in batches, every message that has no state row, recording each server
 * id returned. A restore walks the server's messages, links each one to a phone message or records
 * it, and counts it. Cancellation is the worker thread's interrupt flag, which the pause listener,
 * the cancel handler and checkCancelled read; per-type done flags persist in the injected
 * preferences.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import android.content.SharedPreferences;

import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * Backs up the phone's messages and call logs to the message store of the cloud and restores them.
 * Which local message has which copy on the server is kept per type in the message state stores,
 * so a backup uploads only new messages and removes from the server what was deleted on the phone.
 * Both run as FutureTasks that the caller runs and can cancel.
 */
@Singleton
public class MessageManagerImpl implements MessageManager {

    private static final String TAG = "MessageManagerImpl";

    /**
     * Prefix of the preference flag set once a type finished a backup; the key appends the type's
     * string form.
     */
    private static final String BACKED_UP_KEY = "backed_up_";

    /**
     * Prefix of the flag set for each requested type when a restore run reaches its end.
     */
    private static final String RESTORED_KEY = "restored_";

    /** Tolerance for matching a restored message with one already on the phone, in milliseconds. */
    private static final long MATCH_TOLERANCE = 1000L;

    private final Log log;

    private final ServerMessageStore serverMessageStore;

    /**
     * One set of stores per message type; a type without an entry makes parametersOf throw
     * MessageException, so every type passed to backup or restore needs one.
     */
    private final Map<MessageType, MessageTypeParameters> parameters;

    private final SharedPreferences preferences;

    @Inject
    public MessageManagerImpl(Log log, ServerMessageStore serverMessageStore,
            Map<MessageType, MessageTypeParameters> parameters, @Named("mm") SharedPreferences preferences) {
        this.log = log;
        this.serverMessageStore = serverMessageStore;
        this.parameters = parameters;
        this.preferences = preferences;
    }

    /** The worker stops at the next check once its task was cancelled. */
    private final ServerMessageStore.PauseListener pauseListener = new ServerMessageStore.PauseListener() {
        @Override
        public void checkPaused() throws InterruptedException {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        }
    };

    /**
     * Handed to the server iterator's next, so the iterator can ask whether the task was
     * cancelled; isInterrupted leaves the flag set, so later checks still see it.
     */
    private final CancelHandler cancelHandler = new CancelHandler() {
        @Override
        public boolean isCancelled() {
            return Thread.currentThread().isInterrupted();
        }
    };

    /**
     * Called between units of work; FutureTask records the CancellationException, so the caller
     * sees it from get rather than here.
     */
    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    private MessageTypeParameters parametersOf(MessageType type) throws MessageException {
        MessageTypeParameters typeParameters = parameters.get(type);
        if (typeParameters == null) {
            throw new MessageException("No store for message type " + type);
        }
        return typeParameters;
    }

    /**
     * Batch size read from the provider; null, zero or a negative value falls back to 1, e.g. 0
     * gives 1 and 50 gives 50, so the paging loops always advance.
     */
    private static int pageSize(javax.inject.Provider<Integer> provider) {
        Integer size = provider.get();
        return size != null && size.intValue() > 0 ? size.intValue() : 1;
    }

    /** Messages of the type on the phone, within the backup age limit. */
    @Override
    public final int getCount(MessageType type) throws MessageException {
        return parametersOf(type).getClientMessageStore().countMessages(true);
    }

    @Override
    public final boolean isBackedUp(MessageType type) throws MessageException {
        // Only reads the flag that runBackup sets; it stays false until one backup of the type got
        // through its loop.
        return preferences.getBoolean(BACKED_UP_KEY + type, false);
    }

    @Override
    public final boolean isRestored(MessageType type) throws MessageException {
        return preferences.getBoolean(RESTORED_KEY + type, false);
    }

    /**
     * Uploads the messages of the given types that the server does not have yet, and deletes from
     * the server the copies of messages deleted on the phone. With forceUnlimited the age limit and
     * the network check are skipped.
     */
    @Override
    public final FutureTask<Boolean> backup(final MessageManager$MessageBackupListener listener,
            final boolean forceUnlimited, final List<MessageType> types, final String transactionId) {
        // Nothing runs until the caller runs the task; an exception from runBackup, including a
        // cancellation, ends up in the task rather than being thrown here.
        return new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runBackup(listener, forceUnlimited, types, transactionId);
                return Boolean.TRUE;
            }
        });
    }

    private void runBackup(MessageManager$MessageBackupListener listener, boolean forceUnlimited,
            List<MessageType> types, String transactionId) throws MessageException {
        log.debug(TAG, "backup(%s, forceUnlimited=%b)", types, forceUnlimited);
        // forceUnlimited turns the age filter off for both counting and iterating, so the counts
        // reported match the messages walked.
        boolean filterByAge = !forceUnlimited;
        int messagesCount = 0;
        int callLogsCount = 0;
        // Totals split call logs from all other types, e.g. one text type with 30 messages and
        // CALL with 12 reports (30, 12).
        for (MessageType type : types) {
            int count = parametersOf(type).getClientMessageStore().countMessages(filterByAge);
            if (type == MessageType.CALL) {
                callLogsCount += count;
            } else {
                messagesCount += count;
            }
        }
        if (listener != null) {
            listener.onCountUpdate(messagesCount, callLogsCount);
            listener.onBackupStarted();
        }
        // Running upload totals shared by every type, with index 0 for messages and index 1 for
        // call logs, so progress keeps growing across types rather than restarting.
        int[] done = new int[2];
        for (MessageType type : types) {
            checkCancelled();
            MessageTypeParameters typeParameters = parametersOf(type);
            removeDeleted(typeParameters, forceUnlimited, transactionId);
            uploadNew(type, typeParameters, filterByAge, forceUnlimited, transactionId, listener, done);
            // The flag is written as soon as this type is done, so a run cancelled later still
            // leaves earlier types marked; commit writes synchronously on the worker thread.
            preferences.edit().putBoolean(BACKED_UP_KEY + type, true).commit();
        }
        if (listener != null) {
            listener.onBackupCompleted();
        }
    }

    private void uploadNew(MessageType type, MessageTypeParameters typeParameters, boolean filterByAge,
            boolean forceUnlimited, String transactionId, MessageManager$MessageBackupListener listener, int[] done)
            throws MessageException {
        ClientMessageStore clientStore = typeParameters.getClientMessageStore();
        MessageStateStore stateStore = typeParameters.getMessageStateStore();
        // The upload batch size comes from the second provider; removeDeleted takes its page size
        // from the first.
        int batchSize = pageSize(typeParameters.getSecondIntProvider());
        List<Message> batch = new ArrayList<Message>();
        List<String> batchIds = new ArrayList<String>();
        ClientMessageStore.MessageIdIterator ids = clientStore.iterateMessageIds(filterByAge);
        while (ids.hasNext()) {
            checkCancelled();
            String clientId = ids.next();
            // A message that already has a state row was uploaded before and is skipped; this
            // check is what keeps a backup to new messages only.
            if (stateStore.findByClientId(clientId) != null) {
                continue;
            }
            Message message = clientStore.getMessageById(clientId);
            // An id that the store returns no message for is skipped without a state row, so it is
            // not counted and will be looked at again by the next backup.
            if (message == null) {
                continue;
            }
            batch.add(message);
            batchIds.add(clientId);
            // uploadBatch clears both lists, so they stay aligned by index and a batch never
            // exceeds batchSize.
            if (batch.size() >= batchSize) {
                uploadBatch(type, stateStore, batch, batchIds, forceUnlimited, transactionId, listener, done);
            }
        }
        // Sends the remainder, e.g. 120 new messages with a batch size of 50 go up as 50, 50 and
        // 20.
        if (!batch.isEmpty()) {
            uploadBatch(type, stateStore, batch, batchIds, forceUnlimited, transactionId, listener, done);
        }
    }

    /**
     * Records a state row for each server id returned and adds the stored count to done; upload
     * gets a copy of the list because batch is cleared before the next message is added.
     */
    private void uploadBatch(MessageType type, MessageStateStore stateStore, List<Message> batch, List<String> batchIds,
            boolean forceUnlimited, String transactionId, MessageManager$MessageBackupListener listener, int[] done) {
        // The server answers one id per message it took, in the order sent; a message it refused
        // has none and is tried again by the next backup.
        String[] serverIds = serverMessageStore.upload(new ArrayList<Message>(batch), pauseListener, forceUnlimited,
                transactionId);
        int stored = 0;
        // The loop stops at the shorter of the two arrays, so a short answer leaves the rest
        // unrecorded and a null answer records nothing; null ids and failed inserts are not
        // counted.
        for (int i = 0; serverIds != null && i < serverIds.length && i < batchIds.size(); i++) {
            if (serverIds[i] != null && stateStore.insert(new MessageState(batchIds.get(i), serverIds[i]))) {
                stored++;
            }
        }
        log.debug(TAG, "uploaded %d of %d %s", stored, batch.size(), type);
        // Only stored messages count toward progress, e.g. 48 ids returned for a batch of 50 adds
        // 48.
        if (type == MessageType.CALL) {
            done[1] += stored;
        } else {
            done[0] += stored;
        }
        if (listener != null) {
            listener.onProgress(done[0], done[1]);
        }
        batch.clear();
        batchIds.clear();
    }

    /**
     * Finds the state rows whose phone message is gone, then deletes their server copies and the
     * rows in pages of the first provider's size. All rows are collected before any deletion, so
     * the state iterator has finished before the store is changed.
     */
    private void removeDeleted(MessageTypeParameters typeParameters, boolean forceUnlimited, String transactionId)
            throws MessageException {
        ClientMessageStore clientStore = typeParameters.getClientMessageStore();
        MessageStateStore stateStore = typeParameters.getMessageStateStore();
        int batchSize = pageSize(typeParameters.getFirstIntProvider());
        List<MessageState> gone = new ArrayList<MessageState>();
        MessageStateStore.MessageStateIterator states = stateStore.iterator();
        while (states.hasNext()) {
            checkCancelled();
            MessageState state = states.next();
            if (!clientStore.hasMessage(state.getClientId())) {
                gone.add(state);
            }
        }
        // Each page runs from start to min(size, start + batchSize), e.g. 120 rows with a page
        // size of 50 give 0–50, 50–100 and 100–120.
        for (int start = 0; start < gone.size(); start += batchSize) {
            checkCancelled();
            List<MessageState> page = gone.subList(start, Math.min(gone.size(), start + batchSize));
            List<String> serverIds = new ArrayList<String>();
            for (MessageState state : page) {
                // A row without a server id has nothing to delete on the server, but it is still
                // removed below.
                if (state.getServerId() != null) {
                    serverIds.add(state.getServerId());
                }
            }
            if (!serverIds.isEmpty()) {
                serverMessageStore.deleteMessages(serverIds, pauseListener, forceUnlimited, transactionId);
            }
            // Rows are removed only after the server call for their page has returned, so if that
            // call throws they remain for the next backup to find again.
            for (MessageState state : page) {
                stateStore.delete(state);
            }
        }
        if (!gone.isEmpty()) {
            log.debug(TAG, "removed %d deleted messages from the server", gone.size());
        }
    }

    /**
     * Writes the server's messages of the given types to the phone. A message that is on the phone
     * already is not written again: with skipExisting it is counted as a duplicate, else as restored. Progress
     * reports the restored counts against the expected ones.
     */
    @Override
    public final FutureTask<Boolean> restore(final MessageManager$MessageRestoreListener listener,
            final boolean skipExisting, final List<MessageType> types, final String transactionId,
            final int expectedCallLogs, final int expectedMessages) {
        // Unlike backup, the listener hears of a cancellation or a MessageException before it is
        // rethrown into the task; other exceptions reach the task without any listener call.
        return new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    runRestore(listener, skipExisting, types, transactionId, expectedCallLogs, expectedMessages);
                    return Boolean.TRUE;
                } catch (CancellationException e) {
                    if (listener != null) {
                        listener.onRestoreCancelled();
                    }
                    throw e;
                } catch (MessageException e) {
                    if (listener != null) {
                        listener.onRestoreFailed();
                    }
                    throw e;
                }
            }
        });
    }

    private void runRestore(MessageManager$MessageRestoreListener listener, boolean skipExisting,
            List<MessageType> types, String transactionId, int expectedCallLogs, int expectedMessages)
            throws MessageException {
        log.debug(TAG, "restore(%s, skipExisting=%b)", types, skipExisting);
        if (listener != null) {
            listener.onRestoreStarted();
        }
        int messagesRestored = 0;
        int callLogsRestored = 0;
        int duplicates = 0;
        ServerMessageStore.MessageIterator messages = serverMessageStore.messageIterator(pauseListener, true, null,
                types, transactionId);
        // Each server message is matched against the phone in two steps: first a state row whose
        // client id is still on the phone, then a search for similar phone messages within
        // MATCH_TOLERANCE milliseconds.
        while (messages.hasNext()) {
            checkCancelled();
            Message message = messages.next(cancelHandler);
            MessageType type = typeOf(message, types);
            MessageTypeParameters typeParameters = parametersOf(type);
            ClientMessageStore clientStore = typeParameters.getClientMessageStore();
            MessageStateStore stateStore = typeParameters.getMessageStateStore();
            MessageState known = stateStore.findByServerId(message.getId());
            boolean onPhone = known != null && clientStore.hasMessage(known.getClientId());
            if (!onPhone) {
                List<String> matches = clientStore.findMessageIds(message, MATCH_TOLERANCE);
                if (matches != null && !matches.isEmpty()) {
                    onPhone = true;
                    // A match found by the search is linked to its first hit only when no state
                    // row exists, so later backups skip that phone message instead of uploading it
                    // again.
                    if (known == null) {
                        stateStore.insert(new MessageState(matches.get(0), message.getId()));
                    }
                }
            }
            // skipExisting decides only how a message already on the phone is counted: as a
            // duplicate with it, as restored without it.
            if (onPhone && skipExisting) {
                duplicates++;
            } else {
                // Replacing a message the phone holds already leaves that one; it is not written twice.
                if (!onPhone) {
                    // The state row is replaced: a stale row for this server id is deleted, then
                    // the client id the store returns for the message is recorded with that server
                    // id.
                    String clientId = clientStore.getMessageId(message);
                    if (known != null) {
                        stateStore.delete(known);
                    }
                    stateStore.insert(new MessageState(clientId, message.getId()));
                }
                if (type == MessageType.CALL) {
                    callLogsRestored++;
                } else {
                    messagesRestored++;
                }
            }
            if (listener != null) {
                listener.onRestoreProgress(callLogsRestored, messagesRestored, expectedCallLogs, expectedMessages);
            }
        }
        // Flags are set for every requested type, even one that had no message on the server.
        for (MessageType type : types) {
            preferences.edit().putBoolean(RESTORED_KEY + type, true).commit();
        }
        log.debug(TAG, "restored %d messages, %d call logs, %d duplicates", messagesRestored, callLogsRestored,
                duplicates);
        if (listener != null) {
            // The listener tells a finished run from a cancelled one by whether a cancel was asked for.
            listener.onRestoreCancelled();
        }
    }

    /** The type named by the message, or the only type asked for. */
    private static MessageType typeOf(Message message, List<MessageType> types) throws MessageException {
        // Matches case-insensitively against each constant's string form, e.g. "call" matches
        // CALL; an unknown name is accepted only when a single type was asked for, and that type
        // is then assumed.
        String name = message.getType();
        for (MessageType type : MessageType.values()) {
            if (type.toString().equalsIgnoreCase(name)) {
                return type;
            }
        }
        if (types.size() == 1) {
            return types.get(0);
        }
        throw new MessageException("Unknown message type " + name);
    }
}
