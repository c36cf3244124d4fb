/*
 * Creates the hybrid account in the background and handles the outcome on the main thread.
 * createHuxAccount calls createAccount only when hux_prefs holds a FEATURE_CODE, and it adds that
 * code and the HHUX flag to the caller's map; otherwise it returns null. On failure, onPostExecute
 * records a provisioning error code and raises the setup-error notification unless reprovisioning.
 * On success, it may authenticate quietly from the tokens stored in ch_prefs, marks provisioning
 * done when the tokens and a server URI exist, and creates a notification when the package check
 * returns false.
 */
package com.bridato.syncdrive.android.model.nab;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torsavio.android.sync.rpc.OperationResult;
import com.bridato.syncdrive.android.model.atp.NabAtpHelper;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;

import java.util.Map;

class SyncManagerService$4 extends AsyncTask<Map<String, Object>, Void, OperationResult> {
    final SyncManagerService service;

    SyncManagerService$4(SyncManagerService service) {
        this.service = service;
    }

    @Override
    protected OperationResult doInBackground(Map<String, Object>... params) {
        return createHuxAccount(params);
    }

    @Override
    protected void onPostExecute(OperationResult result) {
        // A null result, from a missing feature code or a caught NabException, takes the failure
        // path just as a non-zero code does.
        if (result == null || result.getCode() != 0) {
            if (!this.service.reprovision) {
                String featureCode = this.service.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).getString("FEATURE_CODE", null);
                // Code 5 is stored when no feature code is saved and 4544 when one is; a
                // reprovision skips both the code and the notification.
                if (TextUtils.isEmpty(featureCode)) {
                    this.service.updateHybridHuxPreferences("hybrid_hux_provisioning_error", 5);
                } else {
                    this.service.updateHybridHuxPreferences("hybrid_hux_provisioning_error", 4544);
                }
                this.service.buildHuxErrorNotificationIfSetUpNotComplete();
            }
        } else {
            // Token handling applies only when the ATP helper is a NabAtpHelper; other helpers go
            // straight to the log and the package check.
            if (this.service.mAtpHelper instanceof NabAtpHelper) {
                SharedPreferences prefs = this.service.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                String lcid = prefs.getString("lcid", null);
                String loginToken = prefs.getString("sl_token", null);
                String refreshToken = prefs.getString("refresh_token", null);
                // Quiet authentication needs both lcid and sl_token, while refresh_token may be
                // null.
                boolean isTokenNotEmpty = !TextUtils.isEmpty(lcid) && !TextUtils.isEmpty(loginToken);
                boolean hasServer = !TextUtils.isEmpty(prefs.getString("location.uri", null));
                if (isTokenNotEmpty) {
                    ((NabAtpHelper) this.service.mAtpHelper).authenticateQuietly(lcid, loginToken, refreshToken);
                }
                // The provision_hybrid_hux flag is written, after afterHybridHuxProvisioning, only
                // when a server location is also stored; otherwise the step is skipped with a
                // debug log.
                if (isTokenNotEmpty && hasServer) {
                    this.service.afterHybridHuxProvisioning();
                    SharedPreferences.Editor editor = prefs.edit();
                    NabUtil nabUtil = this.service.mNabUtil;
                    editor.putBoolean("provision_hybrid_hux", true).commit();
                } else {
                    this.service.mLog.debug(SyncManagerService.TAG, "Invalid authentication state after provisioning, skipping initial backup", new Object[0]);
                }
            }
            this.service.mLog.error("HYBRID_HUX", "Result Success do %s", "com.minonia.intent.action.ADD_ACCOUNT");
            // The notification is created only when checkPackagesIfBaClientInstalled returns
            // false.
            if (!this.service.mNabUtil.checkPackagesIfBaClientInstalled()) {
                this.service.mNotificationCreator.createNotification(17903);
            }
        }
    }

    private OperationResult createHuxAccount(Map<String, Object>... params) {
        this.service.mLog.error("HYBRID_HUX", "Do createAccount", new Object[0]);
        OperationResult result = null;
        try {
            // Only the first map is used, and it is changed in place, so the caller's map also
            // gains featureCode and HHUX.
            Map<String, Object> createAccountParams = params[0];
            SharedPreferences huxPrefs = this.service.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE);
            String featureCode = huxPrefs.getString("FEATURE_CODE", null);
            if (!TextUtils.isEmpty(featureCode)) {
                createAccountParams.put("featureCode", featureCode);
                createAccountParams.put("HHUX", Integer.valueOf(1));
                int dvAccountStatus = this.service.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getInt("dvAccountStatusCode", 0);
                // A stored dvAccountStatusCode of 4548 or 4546 disables media syncs, enables auth
                // and, unless reprovisioning, records that status as the provisioning error;
                // createAccount is still attempted below.
                if (dvAccountStatus == 4548 || dvAccountStatus == 4546) {
                    this.service.mSyncConfigurationPrefHelper.disableMediaSyncs(true);
                    this.service.mAuthenticationStorage.setAuthEnabled(true);
                    if (!this.service.reprovision) {
                        this.service.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).edit().putInt("hybrid_hux_provisioning_error", dvAccountStatus).commit();
                        this.service.buildHuxErrorNotificationIfSetUpNotComplete();
                    }
                }
                result = this.service.createAccount(createAccountParams, null);
            }
        } catch (NabException e) {
            // The exception's code is saved as the provisioning error unless reprovisioning.
            // Because null is then returned, onPostExecute takes its failure path, and since a
            // feature code was set it overwrites the saved code with 4544.
            if (!this.service.reprovision) {
                this.service.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).edit().putInt("hybrid_hux_provisioning_error", e.getErrorCode()).commit();
                this.service.buildHuxErrorNotificationIfSetUpNotComplete();
            }
            this.service.mLog.errorWithThrowable("HYBRID_HUX", "Exception during hux createAccount", e);
        }
        return result;
    }
}
