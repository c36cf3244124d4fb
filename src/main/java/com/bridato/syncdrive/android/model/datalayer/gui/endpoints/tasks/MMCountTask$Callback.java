/*
 * Narrows an MMCountData result to one server-side count, chosen by the type string fixed at
 * construction, so subclasses see only an int.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.util.Log;

/**
 * Hands on the backed up count of one type, "MESSAGES" or call logs; an error counts as none.
 */
public abstract class MMCountTask$Callback extends AbstractListGuiCallback<MMCountTask$MMCountData> {

    private final Log log;
    private final String type;

    protected MMCountTask$Callback(Log log, String type) {
        super(log);
        this.log = log;
        this.type = type;
    }

    public abstract void onTaskCompleted(int count);

    @Override
    public void onResult(MMCountTask$MMCountData result) {
        // Only exactly "MESSAGES" picks the message count; any other type, null included, picks
        // serverCallCount, so "CALLS" yields the call count. The result is dereferenced and must
        // not be null.
        onTaskCompleted("MESSAGES".equals(type) ? result.serverMessageCount : result.serverCallCount);
    }

    @Override
    public void onError(Exception e) {
        log.debug("MMCountTask", "count failed: %s", e);
        // A failure reaches subclasses as a count of zero after a debug log.
        onTaskCompleted(0);
    }
}
