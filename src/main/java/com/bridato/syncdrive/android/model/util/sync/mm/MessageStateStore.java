/*
 * Contract for storing pairs of message client ids and server ids: insert, delete, look up by
 * either id, clear, count, and iterate over all stored pairs.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

public interface MessageStateStore {

    interface MessageStateIterator {
        boolean hasNext() throws MessageException;

        MessageState next() throws MessageException;
    }

    boolean insert(MessageState messageState);

    void delete(MessageState messageState);

    MessageState findByServerId(String serverId);

    MessageState findByClientId(String clientId);

    void clear() throws MessageException;

    int count() throws MessageException;

    MessageStateIterator iterator();
}
