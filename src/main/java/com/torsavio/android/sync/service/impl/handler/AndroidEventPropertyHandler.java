/*
 * Copies every extra of the Intent stored in the "OP_TRIGGER" property into the event's own
 * property table, doing nothing when there is no intent or its extras are missing or empty. An
 * extra whose key already exists in the table overwrites the existing value.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.Intent;
import android.os.Bundle;

import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Hashtable;

/**
 * Copies the extras of the event's trigger intent into the event properties.
 */
public class AndroidEventPropertyHandler extends AbstractHandler {

    private static final String LOG_TAG = AndroidEventPropertyHandler.class.getSimpleName();

    public AndroidEventPropertyHandler() {
        super("sp/action/eventProperty/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference ref) {
        Intent broadcastIntent = (Intent) event.getProperty("OP_TRIGGER");
        if (broadcastIntent != null && broadcastIntent.getExtras() != null && !broadcastIntent.getExtras().isEmpty()) {
            log.debug(LOG_TAG, "AndroidEventPropertyHandler|VAR: intent " + broadcastIntent);
            bundleToHashtable(event.getProperties(), broadcastIntent.getExtras());
        }

    }

    /**
     * This writes straight into the event's table, so that table must not be null, and because
     * Hashtable rejects null values, an extra holding null makes put throw.
     */
    private void bundleToHashtable(Hashtable<String, Object> table, Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            table.put(key, value);
        }
    }
}
