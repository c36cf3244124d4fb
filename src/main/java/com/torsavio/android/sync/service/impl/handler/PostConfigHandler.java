/*
 * Handles a reset action by wiping the app's local sync state. It clears every settings, dataclass
 * and contacts-cloud table reachable through the content resolver, along with the last_sync_dates
 * shared preferences, two named settings storages, all private files and the preferences service.
 * It acts only on an event named sp/action/reset, and only when that event has no resettoken
 * property; every other event passes through with no effect. All services are looked up through
 * the inherited fContext.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.dsp.service.prefs.AndroidPreferencesService;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.sync.provider.Dataclasses$Dataclass;
import com.torsavio.android.sync.provider.Dataclasses$DataclassSettings;
import com.torsavio.android.sync.provider.Dataclasses$DataclassStatistics;
import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;
import com.torsavio.dsp.service.prefs.PreferencesService;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorageException;

public class PostConfigHandler extends AbstractHandler{
    private final static String LOG_TAG = PostConfigHandler.class.getSimpleName();

    public PostConfigHandler() {
        super(null);
    }

    @Override
    protected void handleEventInternal(Event event, ServiceReference sref) {
        if ("sp/action/reset".equals(event.getName())) {
            log.info(LOG_TAG, LOG_TAG + ": reset");

            // An event carrying resettoken is still logged above, but it deletes nothing; only a
            // token-less reset clears state.
            if (!event.getProperties().containsKey("resettoken")) {
                Context context = (Context) fContext.getService(Context.class.getName());
                // clear database
                ContentResolver contentResolver = context.getContentResolver();
                // Each delete passes a null selection and null arguments, so it targets every row
                // behind that URI rather than a filtered subset.
                contentResolver.delete(Settings$SettingsTable.CONTENT_URI, null, null);
                contentResolver.delete(Dataclasses$Dataclass.CONTENT_URI, null, null);
                contentResolver.delete(Dataclasses$DataclassSettings.CONTENT_URI, null, null);
                contentResolver.delete(Dataclasses$DataclassStatistics.CONTENT_URI, null, null);
                contentResolver.delete(ContactsCloud.Contacts.CONTENT_URI, null, null);
                contentResolver.delete(ContactsCloud.Accounts.CONTENT_URI, null, null);
                contentResolver.delete(ContactsCloud.Groups.CONTENT_URI, null, null);
                contentResolver.delete(ContactsCloud.GroupsMembership.CONTENT_URI, null, null);
                // The reset-sequences URI goes through delete like the tables above; what it
                // resets is decided by the contacts-cloud provider.
                contentResolver.delete(ContactsCloud.RESET_SEQUENCES_CONTENT_URI, null, null);

                // Clear timestamp preferences.
                context.getSharedPreferences("last_sync_dates", Context.MODE_PRIVATE).edit().clear().commit();
                
                // Recreates app.state with value 0 right after the settings table was emptied, so
                // that key exists again once the reset is done.
                ContentProviderUtils.createOrUpdateSetting(contentResolver, "app.state", 0);

                // clear internal timestamps preferences
                SettingsStorage storage = (SettingsStorage)fContext.getService(SettingsStorage.class.getName());
                // Each storage is opened, cleared, saved and closed before the next one is opened;
                // the save call is what persists the emptied storage.
                try {
                    storage.open("AMALARMHT");
                    storage.clear();
                    storage.save();
                    storage.close();
                    storage.open("AMTIMESTAMP");
                    storage.clear();
                    storage.save();
                    storage.close();
                } catch (SettingsStorageException e) {
                    // A storage failure only prints a stack trace, and the file and preference
                    // cleanup below still runs; if the first storage throws, the second one is
                    // left uncleared.
                    e.printStackTrace();
                }
                
                // delete the app's private files
                String[] fileList = ((Context) fContext.getService(Context.class.getName())).fileList();
                // The file list is null-checked before the loop, and each name is deleted through
                // a fresh Context lookup.
                if (fileList != null) {
                    for ( String fileName : fileList) {
                        ((Context) fContext.getService(Context.class.getName())).deleteFile(fileName);
                    }
                }

                ((AndroidPreferencesService)fContext.getService(PreferencesService.class.getName()))
                        .clearPreferences();
            }
        }
    }

}
