/*
 * On each event, first makes sure the contacts shared-preferences file exists, creating it with
 * one false entry per account of the listed type. Then, when the stored app version differs from
 * the current one, it requests updated endpoints. If that reply has priority 0, it loads session
 * management, sets sync mode 201, flags device info for sending and records the new version. If
 * the endpoint update does not succeed, the version is not recorded, so the same update runs again
 * on the next event.
 */
package com.torsavio.android.handler;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UpdateInstalledHandler extends AbstractWsgHandler {
    private static final String tag = UpdateInstalledHandler.class.getSimpleName();

    /**
     * Filled only by initContactsPrefs; they stay null when the preferences file already exists.
     */
    List<String> accountNames = null;
    Map<String, Boolean> accountStates;
    private Context context;
    private String contactsPrefsPath = null;

    public UpdateInstalledHandler() {
        super("sp/action/updateOperation/complete");
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference serviceref) {

        String currentAppVersion = fContext.getProperty("device_software_version");
        context = (Context) fContext.getService(Context.class.getName());
        // The existence check uses the app's own data directory path of the "google_contacts_pref" shared
        // preferences file.
        contactsPrefsPath = context.getApplicationInfo().dataDir + "/shared_prefs/google_contacts_pref.xml";

        // initialize google contacts prefs when the file does not exist
        File ch_prefs_file = new File(contactsPrefsPath);
        // context must be assigned before this call because initContactsPrefs passes the field to
        // AccountManager.
        if (!ch_prefs_file.exists()){
            initContactsPrefs();
        }
        // A missing stored version never equals the current one, so the first run always attempts
        // the update; a null current version would throw here.
        if (!currentAppVersion.equals(fPreferences.getString("ProvisionHandler/version", (String)null))){
            Event getEndpointsEvent = new Event("sp/action/wsg/updateEndpoints", null, event.getProperties(), event.getAttachment());
            fContext.sendEvent(getEndpointsEvent);
            if (getEndpointsEvent.getParent().getPriority()==0){
                Event loadEvent = new Event("sp/action/sessionManagement/load", null, event.getProperties(), event.getAttachment());
                fContext.sendEvent(loadEvent);

                fPreferences.putInt("smSyncMode", 201);
                fPreferences.putBoolean("smForceSendDevinfo", true);

                fPreferences.putString("ProvisionHandler/version", currentAppVersion);
            }
        }
    }

    /**
     * Each account name becomes a key written as false. The true values placed in accountStates
     * are not written; only its keys are used, so duplicate names collapse to one entry.
     */
    private void initContactsPrefs(){

        SharedPreferences.Editor prefs = ((Context)fContext.getService(Context.class.getName())).
                getSharedPreferences("google_contacts_pref", Context.MODE_PRIVATE).edit();
        Account[] accounts;
        List<String> result = new ArrayList<String>();
        accounts = AccountManager.get(context).getAccountsByType("com.google");
        for (Account account : accounts) {
            result.add(account.name);
        }
        accountNames = result;
        // initializing map
        accountStates = new HashMap<String, Boolean>();

        // setting map
        for(int i = 0; i<accountNames.size(); i++){
            accountStates.put(accountNames.get(i), true);
        }

        // setting default values into prefs file
        final Iterator<String> keysIter = accountStates.keySet().iterator();
        while (keysIter.hasNext()) {
            prefs.putBoolean(keysIter.next(), false);
        }

        // commit writes the file synchronously, so it exists before the version check that
        // follows.
        prefs.commit();
    }

}
