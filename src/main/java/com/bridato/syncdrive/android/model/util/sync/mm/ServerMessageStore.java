package com.bridato.syncdrive.android.model.util.sync.mm;

import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.MessagesCounts;

import java.util.Date;
import java.util.List;

/**
 * Remote message store. upload returns one string per message, and deleteMessages signals failure
 * by MessageException.
 */
public interface ServerMessageStore {

    MessagesCounts getCounts() throws MessageException;

    MessageIterator messageIterator(PauseListener pauseListener, boolean proxyServerSelected, Date lastBackupDate,
            List<MessageType> messageTypes, String sessionId);

    String[] upload(List<Message> messages, PauseListener pauseListener, boolean proxyServerSelected,
            String sessionId);

    void deleteMessages(List<String> messageIds, PauseListener pauseListener, boolean proxyServerSelected,
            String sessionId) throws MessageException;

}
