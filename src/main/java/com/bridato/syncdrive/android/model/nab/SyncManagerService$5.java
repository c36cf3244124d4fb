/*
 * Fetches the account summary in the background and, when the call succeeds with non-empty extras,
 * picks a feature code and saves sign-up data. The chosen code goes to hux_prefs as FEATURE_CODE,
 * which the account-creation task reads. A SignUpObject built from lcid, that code and the
 * available features is stored in ch_prefs under sign_up_object_13_5. An exception raises the
 * setup-error notification, and nothing is saved.
 */
package com.bridato.syncdrive.android.model.nab;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.torsavio.android.sync.rpc.OperationResult;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.AccountSummaryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

class SyncManagerService$5 extends AsyncTask<Map<String, Object>, Void, Void> {
    final SyncManagerService service;

    SyncManagerService$5(SyncManagerService service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(Map<String, Object>... params) {
        return fetchAccountSummary(params);
    }

    private Void fetchAccountSummary(Map<String, Object>... params) {
        this.service.mLog.error("HYBRID_HUX", "Do getAccountSummary", new Object[0]);
        OperationResult opResult = null;
        // An exception leaves opResult null, so after the notification the method only logs the
        // null result.
        try {
            opResult = this.service.getAccountSummary(params[0], null);
        } catch (Exception e) {
            this.service.buildHuxErrorNotificationIfSetUpNotComplete();
            this.service.mLog.errorWithThrowable("HYBRID_HUX", "Exception during hux getAccountSummary", e);
        }
        if (opResult != null) {
            this.service.mLog.error("HYBRID_HUX", "Result = %d", Integer.valueOf(opResult.getCode()));
            // A non-zero code or empty extras is only logged, leaving FEATURE_CODE and the sign-up
            // object unchanged.
            if (opResult.getCode() == 0) {
                HashMap<String, Object> acctSummary = (HashMap) opResult.getExtras();
                if (acctSummary != null && acctSummary.size() > 0) {
                    ArrayList<Feature> availableFeaturesList = new ArrayList();
                    AccountSummaryUtils.fillFeatures(availableFeaturesList, (Hashtable) acctSummary.get("available_feature_codes"));
                    String featurecode = null;
                    // An existing feature code takes priority; otherwise the default among the
                    // available features is used, and if there is none, resolveFeatureCode is
                    // called with a null current code.
                    if (acctSummary.containsKey("existing_feature_code")) {
                        featurecode = AccountSummaryUtils.getExistingFeatureCode(acctSummary);
                    } else {
                        featurecode = AccountSummaryUtils.getDefaultFeatureCode(availableFeaturesList);
                        if (featurecode == null) {
                            featurecode = AccountSummaryUtils.resolveFeatureCode(availableFeaturesList, featurecode);
                        }
                    }
                    if (acctSummary.containsKey("email")) {
                        this.service.updateSettingsTableWithEmailAddress(acctSummary);
                    }
                    // featurecode can still be null here; putString with null removes the key, and
                    // the account-creation task then skips createAccount.
                    this.service.getSharedPreferences("hux_prefs", Context.MODE_PRIVATE).edit().putString("FEATURE_CODE", featurecode).commit();
                    this.service.mLog.debug("HYBRID_HUX", "set default featureCode= %s", featurecode);
                    String lcid = this.service.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE).getString("lcid", null);
                    // The second argument is true when ch_prefs holds no lcid.
                    SignUpObject signUpObj = new SignUpObject(lcid, TextUtils.isEmpty(lcid), featurecode, availableFeaturesList);
                    // The optional keys override the SignUpObject fields only when present, and
                    // their values are cast to Boolean and String.
                    if (acctSummary.containsKey("allow_feature_change")) {
                        signUpObj.allowFeatureChange = (Boolean) acctSummary.get("allow_feature_change");
                    }
                    if (acctSummary.containsKey("deactivateCloudType")) {
                        signUpObj.deactivateCloudType = (String) acctSummary.get("deactivateCloudType");
                    }
                    // The object is written to the same ch_prefs file that holds lcid.
                    ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(this.service.getApplicationContext(), "ch_prefs", Context.MODE_PRIVATE);
                    NabUtil nabUtil = this.service.mNabUtil;
                    complexPreferences.putObject("sign_up_object_13_5", signUpObj);
                    complexPreferences.commit();
                }
            }
        } else {
            this.service.mLog.error("HYBRID_HUX", "Result = %s", opResult);
        }
        return null;
    }
}
