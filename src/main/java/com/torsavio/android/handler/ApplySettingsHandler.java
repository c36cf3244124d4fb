/*
 * Copies the properties of an applySettings event into fPreferences. It then sends a session store
 * event with the same attachment and passes that event's outcome back as this event's parent.
 * Events with another name or no properties are left untouched.
 */
package com.torsavio.android.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Map;

/**
 * Answers "sp/action/applySettings": each property of the event (server URLs, network settings)
 * is written into the session preferences under its own name, keeping its type (a PROVIDER_URI
 * has the server URLs read from the settings provider instead), and the session is stored.
 */
public class ApplySettingsHandler extends AbstractHandler {

    public ApplySettingsHandler() {
        super("sp/action/applySettings/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference reference) {
        if ("sp/action/applySettings".equals(event.getName()) && event.getProperties() != null) {
            for (Map.Entry<String, Object> entry : event.getProperties().entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if ("updateURL".equals(key)) {
                    // updateURL is never written to the preferences.
                    continue;
                }
                if ("PROVIDER_URI".equals(key)) {
                    // The server addresses as the settings provider holds them (the debug panel's)
                    ContentResolver cr = ((Context) fContext.getService(Context.class.getName())).getContentResolver();
                    fPreferences.putString("sm_connection_url", Settings$SettingsTable.getStringSetting(cr, "sync.url"));
                    fPreferences.putString("wsg_connection_url", Settings$SettingsTable.getStringSetting(cr, "wsg.url"));
                    continue;
                }
                // Boolean, Integer and Long keep their type. Any other value, such as a Double, is
                // stored as its toString() text. A null value is skipped, so an earlier setting
                // stays.
                if (value instanceof Boolean) {
                    fPreferences.putBoolean(key, (Boolean) value);
                } else if (value instanceof Integer) {
                    fPreferences.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    fPreferences.putLong(key, (Long) value);
                } else if (value != null) {
                    fPreferences.putString(key, value.toString());
                }
            }
            // Sent only after every property is written, so the stored session includes them.
            Event store = new Event("sp/action/sessionManagement/store", null, null, event.getAttachment());
            fContext.sendEvent(store);
            // Copies the parent the store event holds once sendEvent returns; the other handlers
            // set the parent to their result event.
            event.setParent(store.getParent());
        }
    }
}
