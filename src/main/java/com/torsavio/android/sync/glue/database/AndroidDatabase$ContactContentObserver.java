/*
 * Marks the contact statistics as stale whenever the raw-contacts table changes. onChange sets the
 * shared AndroidDatabase.fToRefetch flag and, when a preferences node named after Session exists,
 * saves it under "refetchForStats". AndroidDatabase's statistics code then recounts instead of
 * reusing cached counts.
 */
package com.torsavio.android.sync.glue.database;

import android.database.ContentObserver;

import com.torsavio.android.Session;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;

import java.io.IOException;

class AndroidDatabase$ContactContentObserver extends ContentObserver
{
AndroidDatabase$ContactContentObserver()
{
    super(null);
}

@Override
public synchronized void onChange( boolean selfChange){ 
    AndroidDatabase.fToRefetch =true;
    // Relies on AndroidDatabase having stored fBundleContext before it registered this observer.
    PreferencesService service = ((PreferencesService)AndroidDatabase.fBundleContext.
                    getService(PreferencesService.class.getName()));
    if(service.exists(Session.class.getName())){
        try {
            Preferences prefs = service.getPreferences(Session.class.getName());
            prefs.putBoolean("refetchForStats", AndroidDatabase.fToRefetch);
            prefs.save();
            
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

}
