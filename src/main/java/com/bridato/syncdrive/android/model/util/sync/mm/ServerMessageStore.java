/*
 * Contract for the server side of message sync. It covers reading counts, paging through messages
 * filtered by a last backup date and message types, uploading messages and deleting them by id.
 * Each of the last three takes a pause listener, a proxy flag and a session id.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;

import com.bridato.lcc.mm.model.Message;
import com.bridato.lcc.mm.model.MessagesCounts;

import java.util.Date;
import java.util.List;

public interface ServerMessageStore {

    /** Pages through the server's messages; next may block while downloading attachments. */
    interface MessageIterator {
        boolean hasNext();

        Message next(CancelHandler cancelHandler);
    }

    /** Blocks the calling worker while the sync is paused. */
    interface PauseListener {
        void checkPaused() throws InterruptedException;
    }

    MessagesCounts getCounts() throws MessageException;

    MessageIterator messageIterator(PauseListener pauseListener, boolean proxyServerSelected, Date lastBackupDate,
            List<MessageType> messageTypes, String sessionId);

    String[] upload(List<Message> messages, PauseListener pauseListener, boolean proxyServerSelected,
            String sessionId);

    /**
     * Declares MessageException for failures, unlike upload and messageIterator.
     */
    void deleteMessages(List<String> messageIds, PauseListener pauseListener, boolean proxyServerSelected,
            String sessionId) throws MessageException;

}
