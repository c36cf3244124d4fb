/*
 * Fetches server-side message counts from ServerMessageStore and passes them to a GuiCallback.
 * fetchCounts prepares a MessagesCounts with the call, MMS, SMS and total counts all set to 0,
 * then replaces it with the store's result; a thrown exception is saved in a field while the
 * zeroed object is kept. onPostExecute hands a non-null result to onSuccess and a null one to
 * onError.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;

import javax.inject.Inject;

public class MessageCountTask extends AsyncTask<Object, Object, MessagesCounts> {

    private final ServerMessageStore messageStore;

    /**
     * Final but may be null; in that case onPostExecute only logs a warning.
     */
    private final GuiCallback<MessagesCounts> callback;

    private Exception exception;

    private boolean executing;

    @Inject
    public MessageCountTask(Log log, ServerMessageStore messageStore, GuiCallback<MessagesCounts> callback) {
        super(log);
        this.messageStore = messageStore;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        executing = true;
    }

    @Override
    protected MessagesCounts doInBackground(Object... params) {
        return fetchCounts();
    }

    @Override
    protected void onPostExecute(MessagesCounts result) {
        if (callback != null) {
            if (result != null) {
                // The result is never null, because fetchCounts starts from an all-zero object, so
                // onError is only reached if getCounts returns null.
                callback.onSuccess(result);
            } else {
                callback.onError(exception);
            }
        } else {
            mLog.warning("MessageCountTask", "callback is null");
        }
        executing = false;
    }

    private MessagesCounts fetchCounts() {
        MessagesCounts result = new MessagesCounts();
        // Each counter is set explicitly, which fixes all four fields at 0 whatever the
        // MessagesCounts constructor leaves in them.
        result.setCallCount(0);
        result.setMmsCount(0);
        result.setSmsCount(0);
        result.setTotalCount(0);

        try {
            result = messageStore.getCounts();
        } catch (Exception e) {
            // The exception is recorded, but the zeroed result still goes to onSuccess.
            exception = e;
        }

        return result;
    }
}
