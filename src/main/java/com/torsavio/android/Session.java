package com.torsavio.android;

import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

/**
 * A session object is a transient collection of properties.
 * 
 * 
 */
public class Session implements SystemInfo {
    private Preferences preferences;
    
    public Session() {
    }
    
    /**
     * Return a set of session properties, creating it on first use.
     * 
     * @return the session properties
     */
    public synchronized final Preferences getPreferences() {
        // Created lazily under the lock, so concurrent callers share one instance.
        if(preferences == null) {
            preferences = new Preferences();
        }
        
        return preferences;
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.torsavio.dsp.service.systeminfo.SystemInfo#getProperty(java .lang.String)
     */
    @Override
    public final String getProperty(String key) {
        // Goes through getPreferences so the set is created on first use.
        Object value = getPreferences().getValue(key);
        return value == null ? null : value.toString();
    }
}
