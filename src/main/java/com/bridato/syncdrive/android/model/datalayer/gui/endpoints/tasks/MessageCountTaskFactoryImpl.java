/*
 * Creates MessageCountTask objects for a given GuiCallback, passing along the injected Log and
 * ServerMessageStore. The factory keeps one store reference, so every task it builds reads counts
 * through that same store, and each create call returns a new task.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MessageCountTaskFactoryImpl implements MessageCountTaskFactory {

    private final Log log;

    private final ServerMessageStore messageStore;

    @Inject
    public MessageCountTaskFactoryImpl(Log log, ServerMessageStore messageStore) {
        super();
        this.log = log;
        this.messageStore = messageStore;
    }

    @Override
    public final MessageCountTask create(GuiCallback<MessagesCounts> callback) {
        return new MessageCountTask(log, messageStore, callback);
    }

}
