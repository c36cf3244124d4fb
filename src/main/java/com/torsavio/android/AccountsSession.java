package com.torsavio.android;

import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.prefs.Preferences;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.dsp.service.systeminfo.SystemInfo;

import java.io.IOException;

/**
 * Implement a "session" based on per-account preferences. The ID space is account id X property id.
 * The value is the property value.
 *
 */
public class AccountsSession implements SystemInfo {

    /**
     * Set by openSession; until then getProperty finds no account and returns null.
     */
    private BundleContext bundleContext;

    public AccountsSession() {
    }

    /**
     * Open a session for an account
     * @param context the bundle context
     * @param accountId the account ID
     *
     * @return the session preferences, or null if they could not be opened
     */
    public synchronized final Preferences openSession(BundleContext context, String accountId) {
        // The context is kept so later getProperty calls can find the preferences service again.
        bundleContext = context;
        PreferencesService prefService = (PreferencesService)context.getService(PreferencesService.class.getName());
        Preferences prefs = null;

        try {
            // Each account gets its own preferences node, named "Session_" plus the account id.
            prefs = prefService.getPreferences("Session_"+accountId);
            prefs.putString("accountName",accountId);
            prefs.save();
        } catch(IOException ioe) {
            // On failure prefs may still be null, and that null is returned to the caller.
            ioe.printStackTrace();
        }

        return prefs;
    }

    private String readSessionValue(String key, String accountId) {
        PreferencesService prefService = (PreferencesService)bundleContext.getService(PreferencesService.class.getName());
        Preferences prefs = null;
        try {
            // The same "Session_" naming as openSession, so values written there are read here.
            prefs = prefService.getPreferences("Session_"+accountId);
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        Object value = null;
        if (prefs != null) {
        	value = prefs.getValue(key);
        }
        // Non-string values are returned through toString; missing keys give null.
        return value == null ? null : value.toString();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torsavio.dsp.service.systeminfo.SystemInfo#getProperty(java .lang.String)
     */
    @Override
    public final String getProperty(String key) {
        String accountId = null;

        if(bundleContext != null) {
            // Every SystemInfo service but this class is asked for "phoneNumber". The last
            // non-null answer becomes the account id.
            ServiceReference[] refs = bundleContext.getServiceReferences(SystemInfo.class.getName());
            for(ServiceReference ref : refs) {
                SystemInfo info = (SystemInfo) ref.getService();
                // Skipping AccountsSession stops getProperty from calling itself.
                if(info != null && ! (info instanceof AccountsSession)) {
                    accountId = info.getProperty("phoneNumber");
                }
            }
        }

        if(accountId != null) return readSessionValue(key, accountId);
        return null;
    }


}
