package com.bridato.syncdrive.android.model.util.sync.mm;

import com.bridato.lcc.mm.model.Message;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Backs up the device's messages and call logs to the message server and restores them from it.
 * For each type, the client store reads and writes the device's messages, and the state store
 * keeps the server id of every message already backed up or restored, so a message is sent once.
 * The tasks are returned unstarted; the caller runs them, and cancelling a task interrupts it.
 */
@Singleton
public class MessageManagerImpl implements MessageManager {

    private static final String TAG = "MessageManagerImpl";

    /** A restored message is a duplicate of a device message sent or received this close to it. */
    static final long DUPLICATE_TOLERANCE_MS = 1000L;

    private final Log log;

    private final ServerMessageStore serverMessageStore;

    private final Map<MessageType, MessageTypeParameters> parameters;

    @Inject
    public MessageManagerImpl(Log log, ServerMessageStore serverMessageStore,
            Map<MessageType, MessageTypeParameters> parameters) {
        this.log = log;
        this.serverMessageStore = serverMessageStore;
        this.parameters = parameters;
    }

    /**
     * The number of the type's device messages (of the backup age window) not backed up yet.
     */
    @Override
    public int getCount(MessageType type) throws MessageException {
        return findPendingIds(type, false).size();
    }

    /**
     * True when some of the type's device messages still wait for a backup.
     */
    @Override
    public boolean isBackedUp(MessageType type) throws MessageException {
        return getCount(type) > 0;
    }

    /**
     * True when the device holds messages of the type.
     */
    @Override
    public boolean isRestored(MessageType type) throws MessageException {
        return parameters.get(type).getClientMessageStore().countMessages(false) > 0;
    }

    @Override
    public FutureTask<Boolean> backup(final MessageManager$MessageBackupListener messageBackupListener,
            final boolean forceUnlimited, final List<MessageType> registeredPims, final String transactionId) {
        return new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return runBackup(messageBackupListener, forceUnlimited, registeredPims, transactionId);
            }
        });
    }

    @Override
    public FutureTask<Boolean> restore(final MessageManager$MessageRestoreListener messageRestoreListener,
            final boolean forceUnlimited, final List<MessageType> registeredPims, final String transactionId,
            final int restoreMode, final int coalescingMode) {
        return new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return runRestore(messageRestoreListener, forceUnlimited, registeredPims, transactionId,
                        restoreMode, coalescingMode);
            }
        });
    }

    /**
     * Device ids of the type's messages with no server id; the age window applies unless
     * unlimited.
     */
    private List<String> findPendingIds(MessageType type, boolean unlimited) throws MessageException {
        MessageTypeParameters typeParameters = parameters.get(type);
        MessageStateStore stateStore = typeParameters.getMessageStateStore();
        ClientMessageStore.MessageIdIterator ids = typeParameters.getClientMessageStore().iterateMessageIds(!unlimited);
        List<String> pending = new ArrayList<String>();
        while (ids.hasNext()) {
            String clientId = ids.next();
            MessageState state = stateStore.findByClientId(clientId);
            if (state == null || state.getServerId() == null) {
                pending.add(clientId);
            }
        }
        return pending;
    }

    final boolean runBackup(MessageManager$MessageBackupListener listener, boolean forceUnlimited,
            List<MessageType> types, String transactionId) throws MessageException, InterruptedException {
        listener.onBackupStarted();
        Map<MessageType, List<String>> pending = new EnumMap<MessageType, List<String>>(MessageType.class);
        int messagesCount = 0;
        int callLogsCount = 0;
        for (MessageType type : types) {
            List<String> ids = findPendingIds(type, forceUnlimited);
            pending.put(type, ids);
            if (type == MessageType.CALL) {
                callLogsCount += ids.size();
            } else {
                messagesCount += ids.size();
            }
        }
        log.debug(TAG, "backup: %d messages, %d call logs to send", messagesCount, callLogsCount);
        listener.onCountUpdate(messagesCount, callLogsCount);

        ServerMessageStore.PauseListener pauseListener = new InterruptionPauseListener();
        int messagesDone = 0;
        int callLogsDone = 0;
        for (Map.Entry<MessageType, List<String>> entry : pending.entrySet()) {
            MessageTypeParameters typeParameters = parameters.get(entry.getKey());
            ClientMessageStore clientStore = typeParameters.getClientMessageStore();
            MessageStateStore stateStore = typeParameters.getMessageStateStore();
            int batchSize = Math.max(1, typeParameters.getSecondIntProvider().get().intValue());
            List<String> ids = entry.getValue();
            for (int start = 0; start < ids.size(); start += batchSize) {
                pauseListener.checkPaused();
                List<Message> batch = new ArrayList<Message>();
                List<String> batchIds = new ArrayList<String>();
                for (String clientId : ids.subList(start, Math.min(ids.size(), start + batchSize))) {
                    Message message = clientStore.getMessageById(clientId);
                    // gone from the device since it was counted
                    if (message != null) {
                        batch.add(message);
                        batchIds.add(clientId);
                    }
                }
                if (batch.isEmpty()) {
                    continue;
                }
                String[] serverIds = serverMessageStore.upload(batch, pauseListener, forceUnlimited, transactionId);
                int sent = 0;
                for (int i = 0; serverIds != null && i < serverIds.length; i++) {
                    // a message the server refused keeps no state and is sent again next time
                    if (serverIds[i] != null && stateStore.insert(new MessageState(batchIds.get(i), serverIds[i]))) {
                        sent++;
                    }
                }
                if (entry.getKey() == MessageType.CALL) {
                    callLogsDone += sent;
                } else {
                    messagesDone += sent;
                }
                listener.onProgress(messagesDone, callLogsDone);
            }
        }
        log.debug(TAG, "backup done: %d messages, %d call logs sent", messagesDone, callLogsDone);
        listener.onBackupCompleted();
        return Boolean.TRUE;
    }

    /**
     * Writes the server's messages of the types to the device. With skipExisting, a message already
     * on the device (restored before, or found by its content and time) is left out. The progress
     * reports restored calls and messages against the expected totals.
     */
    final boolean runRestore(MessageManager$MessageRestoreListener listener, boolean skipExisting,
            List<MessageType> types, String transactionId, int callsTotal, int messagesTotal)
            throws MessageException {
        listener.onRestoreStarted();
        InterruptionPauseListener pauseListener = new InterruptionPauseListener();
        int callsRestored = 0;
        int messagesRestored = 0;
        int duplicates = 0;
        try {
            ServerMessageStore.MessageIterator messages =
                    serverMessageStore.messageIterator(pauseListener, false, null, types, transactionId);
            while (messages.hasNext()) {
                pauseListener.checkPaused();
                Message message = messages.next(pauseListener);
                MessageType type = typeOf(message);
                if (type == null || !types.contains(type)) {
                    log.debug(TAG, "restore: skipping message of type %s", message.getType());
                    continue;
                }
                MessageTypeParameters typeParameters = parameters.get(type);
                ClientMessageStore clientStore = typeParameters.getClientMessageStore();
                MessageStateStore stateStore = typeParameters.getMessageStateStore();
                if (skipExisting && isOnDevice(message, clientStore, stateStore)) {
                    duplicates++;
                } else {
                    String clientId = clientStore.getMessageId(message);
                    stateStore.insert(new MessageState(clientId, message.getId()));
                }
                if (type == MessageType.CALL) {
                    callsRestored++;
                } else {
                    messagesRestored++;
                }
                listener.onRestoreProgress(callsRestored, messagesRestored, callsTotal, messagesTotal);
            }
            for (MessageType type : types) {
                parameters.get(type).getClientMessageStore().clear();
            }
        } catch (InterruptedException | CancellationException e) {
            log.debug(TAG, "restore cancelled after %d calls, %d messages", callsRestored, messagesRestored);
            listener.onRestoreCancelled();
            throw new CancellationException();
        } catch (MessageException e) {
            listener.onRestoreFailed();
            throw e;
        } catch (RuntimeException e) {
            listener.onRestoreFailed();
            throw new MessageException(e);
        }
        log.debug(TAG, "restore done: %d calls, %d messages, %d already on the device", callsRestored,
                messagesRestored, duplicates);
        listener.onRestoreCompleted();
        return true;
    }

    private boolean isOnDevice(Message message, ClientMessageStore clientStore, MessageStateStore stateStore)
            throws MessageException {
        MessageState state = message.getId() != null ? stateStore.findByServerId(message.getId()) : null;
        if (state != null && clientStore.hasMessage(state.getClientId())) {
            return true;
        }
        List<String> sameMessages = clientStore.findMessageIds(message, DUPLICATE_TOLERANCE_MS);
        return sameMessages != null && !sameMessages.isEmpty();
    }

    static MessageType typeOf(Message message) {
        for (MessageType type : MessageType.values()) {
            if (type.toString().equalsIgnoreCase(message.getType())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Stops a running task once its thread is interrupted, which cancelling the task does.
     */
    static final class InterruptionPauseListener implements ServerMessageStore.PauseListener, CancelHandler {

        @Override
        public void checkPaused() throws InterruptedException {
            if (isCancelled()) {
                throw new InterruptedException();
            }
        }

        @Override
        public boolean isCancelled() {
            return Thread.currentThread().isInterrupted();
        }
    }
}
