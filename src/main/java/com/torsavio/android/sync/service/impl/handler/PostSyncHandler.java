/*
 * Writes dataclass sync status rows through ContentProviderUtils at two points of an
 * sp/action/sync event. Before a sync, it resets the network retry count and records status 3 with
 * the current time for each dataclass in the supported bitmask. After a sync, it removes the
 * in-progress marker and copies each dataclass's stored status, times and synced-item count from
 * account preferences. Post-sync rows name googleAccountName when it is present; pre-sync rows
 * always use accountName.
 */
package com.torsavio.android.sync.service.impl.handler;

import android.content.ContentResolver;
import android.content.Context;

import com.torsavio.android.Scheduler.SchedulerUtils;
import com.torsavio.android.handler.AbstractHandler;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.Enumeration;

/**
 * Records dataclass sync status around a sync for an "sp/action/sync" event. The stage is chosen
 * by the service reference's getName(): pre-sync or post-sync.
 */
public class PostSyncHandler extends AbstractHandler implements Params {
	
	/**
	 * Both stage names are matched against sref.getName(); any other name makes the handler do
	 * nothing.
	 */
	public static final String STAGE_PRE_SYNC  = PostSyncHandler.class.getName() + "/pre_sync";
    public static final String STAGE_POST_SYNC = PostSyncHandler.class.getName() + "/post_sync";

    public PostSyncHandler() {
        super("sp/action/sync/complete");
    }

    @Override
	protected void handleEventInternal(Event event, ServiceReference sref) {
    	
    	if ("sp/action/sync".equals(event.getName())) {
    		
    		String accountName = (String) event.getProperty("accountName");
            String googleAccountName = (String) event.getProperty("googleAccountName");
            String accountNameForDatabase = getDataBaseAccountName(accountName, googleAccountName);

            String clientAccountName = accountNameForDatabase;
            // Unless the device is flagged as a tablet, an account name that is null or lacks
            // @gmail is replaced by the fixed client name Backup Assistant. This name is used only
            // to read the synced-item count.
            if ((accountNameForDatabase == null || !accountNameForDatabase.contains("@gmail")) && !fPreferences.getBoolean("device_tablet_type", false)) {
                clientAccountName = "Backup Assistant";
            }
    		
    		Context context = (Context) fContext.getService(Context.class.getName());
    		ContentResolver contentResolver = context.getContentResolver();
    		
    		if (STAGE_POST_SYNC.equals(sref.getName())) {
    			
    			// The in-progress marker is removed before any per-dataclass row is written.
    			removeFromAccountPeferences("syncTypeInProgress", accountName);

    			String key;
                for (Enumeration<?> e = getAccountPreferences(accountName).keys(); e.hasMoreElements(); ) {
                	key = e.nextElement().toString();
                    // Only keys with the lastSyncStatus_ prefix drive a row; the other per-class
                    // values are read by name, using the suffix.
                    if (key.startsWith("lastSyncStatus_")) {
                        String className = key.substring("lastSyncStatus_".length());

                        // A bare lastSyncStatus_ key with an empty class name is skipped.
                        if (className.length() > 0) {
                            // Missing values default to status 3, last sync time 0, and -1 for
                            // both the last successful sync time and the synced-item count.
                            int lastSync = readIntFromAccountsPrefs(key, 3, accountName);
                            long lastSyncTime = readLongFromAccountsPrefs("lastSyncTime_" + className, 0, accountName);
                            long lastSuccessfulSyncTime = readLongFromAccountsPrefs("lastSuccessfulSyncTime_" + className, -1, accountName);
                            // The synced-item count is read under clientAccountName rather than
                            // accountName, so on a phone with a non-Gmail account it comes from
                            // the fixed client name's preferences.
                            int successItemsCount = readIntFromAccountsPrefs("syncedItems_" + className, -1, clientAccountName);
                            // Totals and pending counts are passed as -1. The account is empty
                            // whenever the event has no accountName, even if googleAccountName is
                            // set.
                            ContentProviderUtils.synchronizeDataclass(
                                    contentResolver,
                                    className,
                                    event.getProperty("accountName") == null ? "" : googleAccountName != null ? googleAccountName : (String) event.getProperty("accountName"),
                                    lastSync,
                                    lastSyncTime,
                                    lastSuccessfulSyncTime,
                                    successItemsCount,
                                    -1, -1);
                            }

                    }
                }
    		} else if (STAGE_PRE_SYNC.equals(sref.getName())) {
    			// The retry count is set back to 3 at the start of each sync.
    			fPreferences.putInt("network_retries_count_int", 3);

    			// With no stored mask, the default 0 is passed to toSyncTypeNames.
    			int supportedMask = fPreferences.getInt("smSupportedDataClasses", 0x00000000);
    			String[] supportedDataclasses = SchedulerUtils.toSyncTypeNames(supportedMask);
                for (String supportedDataclass : supportedDataclasses) {
                    // Each supported class gets status 3 and the current time as its last sync
                    // time, with every other field set to -1.
                    ContentProviderUtils.synchronizeDataclass(
                            contentResolver,
                            supportedDataclass,
                            event.getProperty("accountName") == null ? "" : (String) event.getProperty("accountName"),
                            3,
                            System.currentTimeMillis(),
                            -1,
                            -1, -1, -1);
                }
    		}
    	}
    }
    /**
     * Returns nativeAccountName whenever it is non-null; otherwise it returns the postfixed name,
     * which may itself be null.
     */
    private String getDataBaseAccountName(String postFixedAccountName, String nativeAccountName) {
		if(nativeAccountName != null)
			return nativeAccountName;
		else
			return postFixedAccountName;
	}

}
