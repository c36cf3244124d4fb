/*
 * Receives service-call results for WifiLogin and drives the next step of sign-in. An
 * account-summary result is parsed into signUpObject and leads to one of four outcomes: a
 * no-account dialog, the tablet path, a config check through testAuth, or the new sign-up flow. An
 * app-token result saves the credentials and finishes with RESULT_OK. A last-sync-time result
 * decides where sign-up continues, and a finished reset clears state and provisions again.
 * Failures go to WifiLoginFailureRunnable on the UI thread.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.AccountSummaryUtils;

import java.util.Hashtable;
import java.util.Map;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.ui.R;

class WifiLoginNabCallback implements NabCallback {
    final WifiLogin activity;

    WifiLoginNabCallback(WifiLogin activity) {
        this.activity = activity;
    }

    @Override
    public void onNabCallSuccess(int action, Map<String, Object> responseData) {
        // Progress is hidden up front only when an earlier summary said provisioning is needed;
        // the branches below dismiss it themselves where they need to.
        if ((activity.signUpObject != null) && Boolean.TRUE.booleanValue() == activity.signUpObject.needProvision) {
            activity.dismissProgressDialog();
        }

        activity.mLog.debug(WifiLogin.LOG_TAG, "onNabCallSuccess, action: %s", action);
        switch (action) {

            case NabActions.GET_ACCOUNT_SUMMARY:

                // Credentials are saved before the response is checked, so they are stored even
                // when the summary comes back empty.
                activity.saveCredentialstoPreferences(activity.manualDeviceMdn, activity.password);
                // A new displayer is created here because the tablet path and the empty-response
                // branch both use it.
                activity.errorDisplayer = activity.mErrorDisplayFactory.newErrorDisplayer(activity);
                if ((responseData != null) && (responseData.size() > 0))

                {
                    // True when the tablet flow is enabled or the screen is large.
                    boolean isNewDVTabletFlow =
                            (!activity.mApiConfigManager.isTabletFlowEnabled() && !activity.mBaseActivityUtils
                                    .isLargeScreen()) ? false : true;
                    // With this key present the main activity is launched, but processing
                    // continues and may still start another screen below.
                    if(responseData.containsKey("serverProcessMDNChange")){
                        activity.mActivityLauncher.launchMainActivity(activity, activity.getIntent());
                    }
                    // The parsed object replaces any earlier one; the keys read next only override
                    // its allowFeatureChange and deactivateCloudType.
                    activity.signUpObject = SignUpObject
                            .parseSignUpGetAccountSummaryResponse(activity.getApplicationContext(),
                                    responseData);

                    String accountNumber =
                            AccountSummaryUtils.getAccountNumber(responseData);

                    String lcid = null;
                    if (responseData.containsKey("lcid")) {
                        lcid = (String) responseData.get("lcid");
                    }
                    activity.mNabUtil.checkAndUpdateDVAccountStatus(responseData,activity.mSyncConfigurationPrefHelper,activity.mAuthenticationStorage);
                    if (responseData.containsKey("allow_feature_change")) {
                        activity.signUpObject.allowFeatureChange =
                                (Boolean) responseData.get("allow_feature_change");
                    }

                    if (responseData.containsKey("deactivateCloudType")) {
                        activity.signUpObject.deactivateCloudType =
                                (String) responseData.get("deactivateCloudType");
                    }
                    // A VZT-authorized login that needs provisioning but returned neither an lcid
                    // nor an account number has no cloud account. The authtype setting is removed
                    // and an information dialog is shown, worded for business when the
                    // line-of-business indicator says so. With a null indicator, only the progress
                    // is dismissed.
                    if ((activity.signUpObject.needProvision == true)&&(activity.mNabUtil.isAuthorizationTypeVZT()) && (lcid == null)&&(accountNumber ==null)) {

                        SharedPreferences sharedPreferences = activity.mNabUtil
                                .getNabPreferences();
                        SharedPreferences.Editor preferencesEditor = sharedPreferences
                                .edit();
                        preferencesEditor.remove("authtype")
                                .commit();
                        activity.dismissProgressDialog();
                        String lineOfBusiness = activity.mNabUiUtils.getLobIndicator(activity);
                        if (lineOfBusiness != null) {
                            String messageToUser = activity.getString(R.string.no_cloud_account_for_sign_in_format,
                                    activity.getResources().getString(R.string.cloud_name_personal));
                                    if (lineOfBusiness.equalsIgnoreCase("business")) {
                                        messageToUser = activity.getString(R.string.no_cloud_account_for_sign_in_format,
                                                activity.getResources().getString(R.string.cloud_name_business));
                                    }

                                activity.showAuthenticationDialog(activity.getString(R.string.cloud_sign_in_title), messageToUser, null, activity.getString(R.string.button_ok), null);

                        }

                    } else if (isNewDVTabletFlow) {
                        // Tablet path: an empty lcid gives an account-not-found error; otherwise
                        // tablet sign-up starts.
                        activity.launchSignupFlowIfDVExistsOrShowError();
                    }
                    else if ((activity.mApiConfigManager.isUsernameLoginEnabled() == true)
                            && (activity.mBaseActivityUtils.isLargeScreen() == false) &&
                            !activity.mNabUtil.isAuthorizationTypeVZT()){

                        // The typed number must match the device's; on a mismatch the user only
                        // sees a toast, and no screen changes.
                        if(activity.mNabUtil.isEqualDeviceMDN(activity.manualDeviceMdn) == true)
                        {
                          // An account with an lcid that is not yet auth-enabled, and that either
                          // needs no provisioning or is a VZT tools login, is checked through
                          // testAuth; every other case starts the new sign-up flow.
                          if ((!TextUtils.isEmpty(activity.signUpObject.lcid) && (activity.mAuthenticationStorage.isAuthEnabled() == false)) && ((activity.signUpObject.needProvision == false)||((activity.mVZTLoginDisplayer==1)&&(activity.mNabUtil.isAuthorizationTypeVZT())&&(activity.signUpObject.needProvision ==true)))) {
                            activity.mLog.debug(WifiLogin.LOG_TAG, "onNabCallSuccess reset called ");
                            activity.testAuth();
                          } else {
                            activity.mActivityLauncher.launchNewSignUpFlow(activity, activity.signUpObject);
                          }
                        }
                        else
                        {
                            activity.dismissProgressDialog();
                            activity.mToastFactory.makeToastFromResId(R.string.mdn_does_not_match_device, Toast.LENGTH_LONG).show();
                        }
                    } else if ((!TextUtils.isEmpty(activity.signUpObject.lcid) && (activity.mAuthenticationStorage.isAuthEnabled() == false)) && ((activity.signUpObject.needProvision == false)||((activity.mVZTLoginDisplayer==1)&&(activity.mNabUtil.isAuthorizationTypeVZT())&&(activity.signUpObject.needProvision ==true)))) {
                        activity.mLog.debug(WifiLogin.LOG_TAG, "onNabCallSuccess reset called ");
                        activity.testAuth();
                    } else {

                        activity.mActivityLauncher.launchNewSignUpFlow(activity, activity.signUpObject);

                    }
                } else {

                    activity.errorDisplayer.showErrorDialog("Could not Authenticate.Please try again Later.");
                }

                break;

            case NabActions.GET_APP_TOKENS:

                // Saves the credentials and returns the service_call value to the caller inside
                // the RESULT_OK intent.
                activity.saveCredentialstoPreferences(activity.manualDeviceMdn, activity.password);
                Intent intent = new Intent();
                intent.putExtra("service_call", activity.serviceCall);
                activity.setResult(Activity.RESULT_OK, intent);
                // After an earlier logout, the account is added again and contacts are set to full
                // sync, with the logout flag cleared.
                if (activity.mNabUiUtils.hasTheUserBeenLoggedOut()) {
                    activity.addAccountIfNotPresent();
                    activity.setContactsSyncToFullSync();
                }
                activity.finish();
                break;

            case NabActions.GET_LAST_SYNC_TIME:

                // results_0 is expected to hold a string table whose contacts entry is a count as
                // text. For example, "12" sets hasContacts to true, while an empty entry leaves it
                // false.
                Hashtable<String, String> contactsCallDataCount =
                        (Hashtable<String, String>) responseData.get("results_0");
                if (contactsCallDataCount != null && contactsCallDataCount.size() > 0) {
                    String callLogRecordCount = contactsCallDataCount.get("contacts");
                    activity.signUpObject.hasContacts =
                            (!TextUtils.isEmpty(callLogRecordCount) && Integer
                                    .parseInt(callLogRecordCount) > 0);
                }
                activity.mLog.debug(WifiLogin.LOG_TAG, "nab result obj.hasContacts=%b, obj.hasCalls=%b",
                                activity.signUpObject.hasContacts, activity.signUpObject.hasCalls);
                activity.dismissProgressDialog();
                // The same tablet test as in the summary case, written with the condition the
                // other way round.
                boolean isNewDVTabletFlow =
                        (activity.mApiConfigManager.isTabletFlowEnabled() || activity.mBaseActivityUtils
                                .isLargeScreen()) ? true : false;
                if (isNewDVTabletFlow) {

                    activity.mActivityLauncher
                            .launchTabletSignupDataClasses(activity, activity.signUpObject);
                } else {
                    activity.mActivityLauncher.launchNewSignUpFlow(activity, activity.signUpObject);
                }
                break;

            case NabActions.RESET_APP:

                // The reset is finished: the global config is downloaded again, preferences and
                // the auth flag are cleared, and serviceCall and responseHandler are dropped. As a
                // result provisionApp takes the account-summary or tools-login branch instead of
                // the handler branch.
                activity.mAsyncTaskHandler.executeAsyncTask(activity.mDownloadGlobalConfigTaskFactory.newDownloadGlobalConfigTask(activity.wHandler), new Void[] {});

                activity.mPreferenceManager.clearPreferences();
                activity.mAuthenticationStorage.setAuthEnabled(false);
                activity.serviceCall = null;
                activity.responseHandler = null;
                if (!activity.mBaseActivityUtils.isLargeScreen()) {
                    // On a phone, a number cleared by an earlier failure falls back to the device
                    // number, so the new request has a user name.
                    if (activity.manualDeviceMdn == null) {
                        activity.manualDeviceMdn = activity.mNabUtil.getDeviceMdn();
                    }
                }
                // This must run before provisionApp; otherwise provisionApp would take the
                // logged-out branch and request tokens with the endpoint-update flag.
                activity.mNabUtil.setLoggedOutFalse();
                activity.provisionApp();
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.setting_up_account_toast), Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onNabCallFail(NabException exception) {
        // The displayer is created before the runnable is posted, because the runnable reads it
        // when it runs.
        activity.errorDisplayer = activity.mErrorDisplayFactory.newErrorDisplayer(activity);
        activity.runOnUiThread(new WifiLoginFailureRunnable(this, exception));
        SharedPreferences authTypePreferences =
                activity.getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
        // On a large screen or in the tablet flow, an unprovisioned device forgets the stored
        // phoneNumber in ch_prefs after any failure.
        if (((activity.mBaseActivityUtils.isLargeScreen() == true) || (activity.mApiConfigManager.isTabletFlowEnabled() == true))
                && !activity.mNabUtil.isStateProvisioned()) {
            authTypePreferences.edit().remove("phoneNumber").commit();
        }
        // Undoes the tools-login flag that SignInClickListener set for the extra value 1.
        if(activity.mVZTLoginDisplayer == 1){
            activity.mNabUiUtils.setVztLoginFromTools(false);
        }
    }
}
