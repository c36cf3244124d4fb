/*
 * Gathers local and server counts of calls and messages into one MMCountTask$MMCountData object
 * and delivers it to a ListGuiCallback. doInBackground calls collectCounts, which reads local
 * counts from MessageManager and server counts from MMCountHandler. Any exception discards the
 * partial data and is kept for onPostExecute, which sends non-null data to onResult and otherwise
 * calls onError with the stored exception.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.lcc.mm.model.MessagesCounts;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;

public class MMCountTask extends AsyncTask<Object, Object, MMCountTask$MMCountData> {

    private final MessageManager messageManager;
    private final MMCountHandler countHandler;

    /**
     * May be null; onPostExecute then logs a warning instead of notifying anyone.
     */
    private ListGuiCallback<MMCountTask$MMCountData> callback;
    private Exception exception;

    private boolean executing;

    public MMCountTask(Log log, MessageManager messageManager, MMCountHandler countHandler,
            ListGuiCallback<MMCountTask$MMCountData> callback) {
        super(log);
        this.callback = callback;
        this.messageManager = messageManager;
        this.countHandler = countHandler;
    }

    @Override
    protected void onPreExecute() {
        executing = true;
    }

    @Override
    protected MMCountTask$MMCountData doInBackground(Object... params) {
        return collectCounts();
    }

    @Override
    protected void onPostExecute(MMCountTask$MMCountData result) {
        if (callback != null) {
            if (result != null) {
                callback.onResult(result);
            } else {
                callback.onError(exception);
            }
        } else {
            mLog.warning("MMCountTask", "callback is null");
        }

        executing = false;
    }

    /**
     * Collects the local call and message counts together with the counts stored on the server.
     */
    private MMCountTask$MMCountData collectCounts() {
        MMCountTask$MMCountData data = null;
        try {
            data = new MMCountTask$MMCountData();
            data.localCallCount = messageManager.getCount(MessageType.CALL);
            // Messages combine SMS and MMS counts, so 40 SMS plus 2 MMS gives a localMessageCount
            // of 42; calls are counted separately.
            data.localMessageCount = messageManager.getCount(MessageType.SMS)
                    + messageManager.getCount(MessageType.MMS);

            MessagesCounts count = countHandler.getMessagesCounts();
            // Server totals follow the same split as the local ones: MMS plus SMS as messages, and
            // the call count alone as calls.
            data.serverMessageCount = count.getMmsCount() + count.getSmsCount();
            data.serverCallCount = count.getCallCount();
        } catch (Exception e) {
            exception = e;
            // Resetting to null means a failure in any one count drops the whole object, so the
            // callback never gets half-filled data.
            data = null;
        }
        return data;
    }
}
