/*
 * Contract for building a MessageCountTask; the callback receives the MessagesCounts it produces.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;

/**
 * Creates the tasks that count the messages and call logs backed up.
 */
public interface MessageCountTaskFactory {

    MessageCountTask create(GuiCallback<MessagesCounts> callback);
}
