/*
 * Reacts to each broadcast it receives by possibly logging the user out when the SIM seems to have
 * changed. It does this only if the wipe_on_sim_change resource flag is set and the preferred
 * storage reports MEDIA_MOUNTED. The current subscriber id is hashed with MD5 and compared against
 * the hash stored under "lastIMSI". If the SIM is absent or the hash differs, the stored value is
 * updated and a logout task is created and executed. All diagnostics go through logDebug, which
 * prints only when the application is debuggable.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageDetails;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler.DetectionReason;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;

import javax.inject.Inject;

public class SimStateReceiver extends InjectedBroadcastReceiver {
    /**
     * Maps TelephonyManager SIM state constants to readable names for the debug log. A state
     * missing from the map logs as null.
     */
    private static final SparseArray<String> simStateNames = new SparseArray<String>(6);
    static {
        simStateNames.put(TelephonyManager.SIM_STATE_ABSENT, "SIM_STATE_ABSENT");
        simStateNames.put(TelephonyManager.SIM_STATE_NETWORK_LOCKED, "SIM_STATE_NETWORK_LOCKED");
        simStateNames.put(TelephonyManager.SIM_STATE_PIN_REQUIRED, "SIM_STATE_PIN_REQUIRED");
        simStateNames.put(TelephonyManager.SIM_STATE_PUK_REQUIRED, "SIM_STATE_PUK_REQUIRED");
        simStateNames.put(TelephonyManager.SIM_STATE_READY, "SIM_STATE_READY");
        simStateNames.put(TelephonyManager.SIM_STATE_UNKNOWN, "SIM_STATE_UNKNOWN");
    }
    /**
     * Static, so it is shared by every receiver instance. It is only re-read from ApplicationInfo
     * while it is still false, so once true it stays true for the life of the process.
     */
    private static boolean debuggable = false;

    @Inject
    ApiConfigManager mApiConfigManager;
    @Inject
    TelephonyManager mTelephonyManager;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;
    @Inject
    Log mLog;
    @Inject
	LogOutTaskFactory mLogOutTaskFactory;
    @Inject
	HandsetStorageHandler mHandsetStorageHandler;

    public SimStateReceiver() {
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        boolean wipe_on_sim_change = context.getResources().getBoolean(R.bool.wipe_on_sim_change);
        // Resolved before the first logDebug call, so that the intent dump below already honours
        // the debuggable flag.
        if (!debuggable) {
        	ApplicationInfo applicationInfo = context.getApplicationInfo();
        	if (applicationInfo != null) {
        		debuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        	}
        }
        logDebug(intent.toString());
        if (wipe_on_sim_change) {
            // Activate logout only if storage is available
            HandsetStorageDetails environmentState = new HandsetStorageDetails();
            // Fills environmentState in place, with this receiver's tag and a read/write access
            // reason.
            mHandsetStorageHandler.getHandsetStorageDetails("SimStateReceiver", DetectionReason.READ_WRITE_ACCESS, environmentState);
            logDebug("------------ Environment State -------------");
            logDebug("getSupportsExternalStorage: %b", environmentState.isSupportsExternalStorage());
            logDebug("getExternalStorageState: %s", environmentState.getExternalStorageState());
            logDebug("getSupportsPhoneStorage: %b", environmentState.isSupportsPhoneStorage());
            logDebug("getPhoneStorageState: %s", environmentState.getPhoneStorageState());
            // Phone storage takes precedence. If it is supported but not mounted, a mounted
            // external storage is never consulted, and the event is skipped.
            boolean storageMounted = false;
            if (environmentState.isSupportsPhoneStorage()) {
                storageMounted = Environment.MEDIA_MOUNTED.equals(environmentState.getPhoneStorageState());
            } else if (environmentState.isSupportsExternalStorage()) {
                storageMounted = Environment.MEDIA_MOUNTED.equals(environmentState.getExternalStorageState());
            }
            if (storageMounted) {
	            // Falls back to the system service when the injected manager is null, and caches
	            // the result in the field. If both are null, the event ends silently with no log.
	            if (mTelephonyManager != null || (mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)) != null) {
	                logDebug("- SIM State = %s", simStateNames.get(mTelephonyManager.getSimState()));
	                logDebug("- SIM Serial = %s", mTelephonyManager.getSimSerialNumber());
	                logDebug("- Subscriber ID = %s", mTelephonyManager.getSubscriberId());
	                // An empty or missing hash means no wipe is ever considered. This receiver
	                // only writes the key in the branches below, and those run after a stored
	                // value already exists.
	                String lastWipeHash = mPreferencesEndPoint.getString("lastIMSI");
	                if (!TextUtils.isEmpty(lastWipeHash)) {
	                	boolean doWipe = false;
	                	// Clearing the stored hash makes later events take the "no imsi hash"
	                	// branch, so an absent SIM triggers one logout and not one per broadcast.
	                	if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
	                		logDebug("*** SIM is absent: WIPE! ***");
	                		doWipe = true;
	                		mPreferencesEndPoint.putString("lastIMSI", null);
	                	} else {
	                		String subscriberId = mTelephonyManager.getSubscriberId();
		            		// An empty subscriber id leaves the stored hash untouched, so a later
		            		// event with a readable id can still compare it.
		            		if (!TextUtils.isEmpty(subscriberId)) {
		            			String imsiHash = ApiConfigManager.md5Hex(subscriberId);
		                		// The new hash is stored at once, so further broadcasts for the
		                		// same SIM compare equal and do not log out again.
		                		if (!TextUtils.isEmpty(imsiHash) && !imsiHash.equals(lastWipeHash)) {
			                		logDebug("*** Subscriber ID has changed: WIPE! ***");
			                		doWipe = true;
			                		mPreferencesEndPoint.putString("lastIMSI", imsiHash);
		                		} else {
		                			logDebug("Subscriber id hasn't changed: No need to wipe.");
		                		}
		            		} else {
		            			logDebug("Can't access the subscriber id at the moment: Skipping this event.");
		            		}
	                	}
	                	if (doWipe) {
	                		mLogOutTaskFactory.createLogOutTask(context, false, null).execute();
	                	}
	                } else {
	                    logDebug("We don't store an imsi hash currently: No need to wipe.");
	                }
	            }
            } else {
                logDebug("Storage is not mounted, skipping this event.");
            }
        } else {
            logDebug("wipe_on_sim_change==false, skipping this event.");
        }
    }

    /**
     * The caller still evaluates its arguments, such as the SIM serial lookups, even when nothing
     * is printed.
     */
    private void logDebug(String format, Object... args) {
        if (debuggable) {
            mLog.debug("SimStateReceiver", format, args);
        }
    }

}
