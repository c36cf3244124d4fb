/*
 * Defines a local message store. It covers getting ids for messages, converting messages to and
 * from JSON, checking for and looking up messages by id, and finding ids by message and timestamp.
 * It also iterates and counts ids, with a boolean flag passed through.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import com.bridato.lcc.mm.model.Message;

import java.util.List;

import org.json.JSONObject;

public interface ClientMessageStore {

    /**
     * Unlike java.util.Iterator, both methods may throw the checked MessageException.
     */
    interface MessageIdIterator {
        boolean hasNext() throws MessageException;

        String next() throws MessageException;
    }

    String getMessageId(Message message) throws MessageException;
	
    void clear();
	
    JSONObject toJson(Message message);
	
    Message messageFromJson(JSONObject json);
	
    boolean hasMessage(String messageId) throws MessageException;
	
    Message getMessageById(String messageId) throws MessageException;
	
    List<String> findMessageIds(Message message, long timestamp) throws MessageException;
	
    MessageIdIterator iterateMessageIds(boolean flag);
	
    int countMessages(boolean flag) throws MessageException;
}
