/*
 * Runs a forced contacts sync on a background thread, with an optional dialog shown around it, and
 * reports the result to a ContactsSyncCallback. When the database sync status is 1, it starts a
 * sync with FORCEFULL_SYNC set and records failure (code 3) or cancellation (code 2). If Google
 * contacts sync is also enabled, it then starts one more sync for each Google account, once a
 * stored time has passed. A NabException from any step stops the work and is returned.
 * onPostExecute opens a Wi-Fi login screen for error 37, passes other error codes to the callback,
 * or calls onStarted when nothing failed or was cancelled.
 */
package com.bridato.syncdrive.android.model.nab.Util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torsavio.android.sync.rpc.OperationResult;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.SyncManagerClientHelper;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncContactsTask extends AsyncTask<Object, Void, NabException> {

    private static final String LOG_TAG      = SyncContactsTask.class.getSimpleName();

    private final SyncUtils.ContactsSyncCallback callback;
    private final Context         context;
    private Dialog          dialog;
    private final NabUtil                nabUtil;
    private final Log                    log;
    protected ApiConfigManager mApiConfigManager;
    /**
     * Both flags are set only from the first sync's result and are read in onPostExecute only when
     * no exception was returned.
     */
    boolean isResultFailed;
    boolean isSyncCancelled;
    SharedPreferences sharedpreferences;
    HashMap<String, Boolean> googleAccounts;
    String googleAccountKey;
    /**
     * googleAccountKey and googleAccountValue hold the entry currently being visited in the
     * account loop.
     */
    boolean googleAccountValue;


    public SyncContactsTask(Log logger, Context context, NabUtil nabUtil, SyncUtils.ContactsSyncCallback callback, ApiConfigManager apiConfigManager) {
        // With a null dialog, onPreExecute and onPostExecute skip showing and dismissing it.
        this(logger, context, nabUtil, callback, null, apiConfigManager);
    }

    public SyncContactsTask(Log logger, Context context, NabUtil nabUtil, SyncUtils.ContactsSyncCallback callback, Dialog dialog, ApiConfigManager apiConfigManager) {
        super(logger);
        this.context = context;
        this.log = logger;
        this.nabUtil = nabUtil;
        this.callback = callback;
        this.dialog = dialog;
        this.mApiConfigManager = apiConfigManager;
    }

    @Override
    protected void onPreExecute() {
        if (dialog != null) {
            dialog.show();
        }
    }

    @Override
    protected NabException doInBackground(Object... params) {
		SyncManagerClientHelper syncManagerClientHelper = new SyncManagerClientHelper(
				context);
		HashMap<String, Object> metaDataAsHashMap = new HashMap<>();
		metaDataAsHashMap.put("FORCEFULL_SYNC",
				true);
		try {
            // With any status other than 1, neither sync runs and null is returned, so
            // onPostExecute calls onStarted.
            if (nabUtil.getContactsSyncStatsFromDatabase() == 1) {
                OperationResult operationResult = syncManagerClientHelper.getSyncManager().initiateSyncNow(metaDataAsHashMap, null, null);
                if (operationResult != null) {
                    // A null result leaves both flags false, which is treated like success.
                    if (operationResult.getCode() == 3) {
                        isResultFailed = true;
                    }
                    if (operationResult.getCode() == 2) {
                        isSyncCancelled = true;
                    }
                }
            }

            /* Sync each configured Google account once more when the stored
             * time interval has passed; otherwise report a timeout.
             */

            SharedPreferences prefs;
            if ((nabUtil.getContactsSyncStatsFromDatabase() == 1) && mApiConfigManager.isGoogleContactsSyncEnabled()) {
                List<String> googleAccount = nabUtil.getGoogleAccount();
                // Keying by account name merges duplicate names, and every value is true, so only
                // the time check below can reject an entry.
                googleAccounts = new HashMap<String, Boolean>();
                sharedpreferences = context.getSharedPreferences("google_contacts_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();

                for (String value : googleAccount) {
                    googleAccounts.put(value, true);
                }
                if ((googleAccounts != null) && (googleAccounts.size() > 0)) {
                    prefs = context.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                    // This value is compared with the current epoch seconds, and the default of 0
                    // always passes. For example, with a stored 2000 and a current time of 1500,
                    // the first entry returns error 45. The local copy keeps this value even after
                    // the key is removed below.
                    long timeInterval = prefs.getLong("googleTimeInterval", 0);
                    Set cgAccounts = googleAccounts.entrySet();
                    Iterator it = cgAccounts.iterator();
                    while (it.hasNext()) {
                        Map.Entry me = (Map.Entry) it.next();
                        googleAccountValue = (boolean) me.getValue();
                        googleAccountKey = (String) me.getKey();
                        if (googleAccountValue && ((System.currentTimeMillis() / 1000) > timeInterval)) {
                            // The same map is reused, so FORCEFULL_SYNC stays true while the
                            // account name is overwritten for each account.
                            metaDataAsHashMap.put("accountName", googleAccountKey);
                            metaDataAsHashMap.put("googleAccountName", googleAccountKey);
                            editor .putBoolean(googleAccountKey, true);
                            editor.commit();
                            // Removing the key makes the next run read the default of 0, so its
                            // check passes.
                            prefs.edit().remove("googleTimeInterval").commit();
                            // The results of these per-account syncs are not checked and do not
                            // change the failure or cancel flags.
                            syncManagerClientHelper.getSyncManager().initiateSyncNow(metaDataAsHashMap, null, null);
                        } else {
                            // Returns at the first entry that fails the check, skipping all
                            // remaining entries.
                            return new NabException(45);
                        }
                    }
                }
            }
		} catch (NabException e) {
            log.debug(LOG_TAG, "sync error: %s", new Object[]{e});
			return e;
		}
		return null;
    }

    @Override
    protected void onPostExecute(NabException result) {
		// The dialog is dismissed only if it is still showing.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
        if(result != null){
            log.debug(LOG_TAG, "Error Code::: %d", result.getErrorCode());
            // For error 37, the Wi-Fi screen opens instead of the callback, so onFinished is not
            // called.
            if(result.getErrorCode() == 37){
                launchWifiActivity();
            }else{
                callback.onFinished(result.getErrorCode());
            }
        }else if (!isResultFailed && !isSyncCancelled) {
            callback.onStarted();
        }
    }

    void launchWifiActivity() {
        // The action is the app's package name followed by ".wifilogin". NEW_TASK is needed
        // because the context may not be an Activity.
        Intent intent = new Intent(context.getPackageName() + ".wifilogin");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
