/*
 * Sign-in screen that collects a phone number or user name and a password, then turns them into
 * service calls through NabSyncServiceHandler. onCreate sets the orientation, builds the service
 * handler around WifiLoginNabCallback, and picks a response handler: either the one passed in the
 * intent or WifiLoginAuthCallback. initView fills in and locks the fields and formats the help
 * links. SignInClickListener calls provisionApp, whose parameters and action depend on
 * serviceCall, the logout state and the vzt_wifi_login extra. Results come back through
 * WifiLoginNabCallback, which may go on to testAuth, launchSignupFlowIfDVExistsOrShowError or
 * resetApp. The package-private fields are state shared with these helper classes.
 */
package com.bridato.syncdrive.android.ui.nab;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.atp.NabAtpHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationListener;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager.ApiConfigManagerChangeListener;
import com.bridato.syncdrive.android.model.configuration.ConfigChangedType;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.nativeintegration.IntentActivityManager;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.IAuthInterface;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Util.AsyncTaskHandler;
import com.bridato.syncdrive.android.model.nab.Util.SncConfigTask;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.MemoriesUtils;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.mm.ServerMessageStore;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.util.DownloadGlobalConfigTaskFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.LinkClickableSpan;
import com.bridato.syncdrive.android.ui.nab.util.LocalContentsTask;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Provider;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;

public class WifiLogin extends NabBaseActivity implements ApiConfigManagerChangeListener {

    static final String LOG_TAG = WifiLogin.class.getSimpleName();

    @Inject
    ServerMessageStore mServerMessageStore;

    @Inject
    LocalMediaScanner mLocalMediaScanner;

    @Inject
    LogOutTaskFactory mLogOutTaskFactory;

    @Inject
    Provider<LocalDescriptionChecker> mLocalDescriptionCheckerProvider;

    @Inject
    SpanTokensHelper mSpanTokensHelper;

    @Inject
    AuthenticationListener mAuthenticationListener;

    @Inject
    IntentActivityManager mIntentActivityManager;

    @Inject
    AtpHelper mAtpHelper;

    @Inject
    MemoriesUtils mMemoriesUtils;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    PreferenceManager mPreferenceManager;

    @Inject
    AsyncTaskHandler mAsyncTaskHandler;

    @Inject
    ErrorDisplayFactory mErrorDisplayFactory;

    @Inject
    DialogFactory mDialogFactory;

    @Inject
    DownloadGlobalConfigTaskFactory mDownloadGlobalConfigTaskFactory;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

    /**
     * Created in onCreate, and every service call and its callback goes through it; onDestroy
     * unbinds it only when no task is running.
     */
    NabSyncServiceHandler serviceHandler = null;

    /**
     * The last dialog built by showAlertDialog; resetApp dismisses it and onResume shows it again
     * on older platforms.
     */
    private CustomAlertDialog alertDialog;

    WifiLogin context;
    private ActionBar actionBar;
    private NabCallback mNabCallback;
    /**
     * The number or user name the request is made for. SignInClickListener formats it, a failure
     * clears it, and the RESET_APP handling may refill it from the device.
     */
    String manualDeviceMdn = null;
    String password;
    Button signInButton;
    /**
     * Value of the service_call intent extra. When it is non-empty, provisionApp requests app
     * tokens, and the GET_APP_TOKENS result returns the value in the result intent.
     */
    String serviceCall = null;
    /**
     * Assigned by WifiLoginNabCallback and handleWifiLoginPostExecuteForSncDownload before it is
     * used; it is null until then.
     */
    ErrorDisplayer errorDisplayer;

    SignUpObject signUpObject;
    /**
     * Makes onConfigChanged start the content-restore check at most once for each activity
     * instance.
     */
    private boolean confListenerAlreadyTriggered = false;

    WifiLogin$ConfigHandler wHandler = new WifiLogin$ConfigHandler(this, this);

    /**
     * When non-null, provisionApp skips the account summary and requests app tokens with this
     * handler in the request map; the RESET_APP handling sets it to null.
     */
    IAuthInterface responseHandler;

    /**
     * Read by provisionApp and onActivityResult. When true, a logged-out user still takes the
     * normal provisioning branch, and a RESULT_OK result launches the main activity.
     */
    private boolean launchMainActivity;

    /**
     * The token string given to applySpanBetweenTokens for every help link and for the terms text.
     */
    String token = "##";

    /**
     * The vzt_wifi_login launch extra, or -1 when it is absent. The values 0 and 1 change field
     * locking, link URLs, request parameters and which service call is made.
     */
    int mVZTLoginDisplayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Large screens are locked to landscape. Phones are locked to portrait unless the tablet
        // flow is enabled, in which case the orientation is left free.
        if ((mBaseActivityUtils.isLargeScreen() == true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (!mApiConfigManager.isTabletFlowEnabled()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        Intent i = getIntent();
        mVZTLoginDisplayer = i.getIntExtra("vzt_wifi_login", -1);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            setSupportProgressBarIndeterminateVisibility(false);
            actionBar.setLogo(R.drawable.ic_00c6);
            actionBar.setTitle(R.string.cloud_sign_in_title);

        }
        // The callback must exist before the handler is built, because the factory receives it on
        // the next step.
        prepareNabCallBack();

        serviceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(mNabCallback);
        context = this;
        serviceCall = getIntent().getStringExtra("service_call");

        setContentView(R.layout.wifi_login_0082);
        // Without use_def_res_handler, the caller's serializable Handler extra is used and may be
        // null; with it, WifiLoginAuthCallback is installed.
        if (!getIntent().getBooleanExtra("use_def_res_handler", false)) {
            responseHandler = (IAuthInterface) getIntent().getSerializableExtra("Handler");
        } else {
            checkForTokensAndDoAuth();
        }
        context = this;
        serviceCall = getIntent().getStringExtra("service_call");

    }

    private void prepareNabCallBack() {
        mNabCallback = new WifiLoginNabCallback(this);
    }

    private void checkForTokensAndDoAuth() {
        responseHandler = new WifiLoginAuthCallback(this);
    }

    @Override
    public void initView() {
        TextView instructiveText = (TextView) findViewById(R.id.cloud_login_text);

        if (mApiConfigManager.isTabletFlowEnabled()) {
            instructiveText.setText(getString(R.string.tablet_sign_in_instructions));
        }

        EditText loginNumber = (EditText) findViewById(R.id.login_number);

        loginNumber.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Where the prefill comes from: on a phone outside the tablet flow and not VZT-authorized,
        // the device's own number. Otherwise, once provisioned, the saved loginUsername from
        // ch_prefs for VZT, or else the provisioned number.
        if ((mBaseActivityUtils.isLargeScreen() == false) && (mApiConfigManager.isTabletFlowEnabled() == false)&& !mNabUtil.isAuthorizationTypeVZT()) {
            manualDeviceMdn = mNabUtil.getDeviceMdn();

        } else if (mNabUtil.isStateProvisioned()) {
            if(mNabUtil.isAuthorizationTypeVZT()){
                SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
                manualDeviceMdn  = sharedPrefs.getString("loginUsername", "");

            }else{
                manualDeviceMdn = mNabUtil.getProvisionedMDN();
            }
        }

        // Phones outside the tablet flow show the number in display form; large screens and the
        // tablet flow show it as stored.
        if (manualDeviceMdn != null && !manualDeviceMdn.equals("")) {
            if (mBaseActivityUtils.isLargeScreen() == false && mApiConfigManager.isTabletFlowEnabled() == false) {
                loginNumber.setText(mNabUtil.getDisplayMdn(manualDeviceMdn));
            } else {
                loginNumber.setText(manualDeviceMdn);
            }
        }
        // The password is cleared on every view setup, so a value from an earlier attempt is never
        // reused.
        password = null;

        final EditText passwordText = (EditText) findViewById(R.id.login_password);
        signInButton = (Button) findViewById(R.id.btn_sign_in);
        CheckBox showPassword = (CheckBox) findViewById(R.id.show_password);
        TextView signInInfo = (TextView) findViewById(R.id.sign_in_info);

        passwordText.setTypeface(Typeface.DEFAULT);
        mSpanTokensHelper.enableLinkMovement(signInInfo);
        formatLinkText(getString(R.string.sign_in_help_url), getString(R.string.sign_in_help_link_text), token, signInInfo);

        // The number field is locked on phones outside the tablet flow when username login is off
        // or the app is already provisioned, except for a tools login, where the extra is 1.
        if (((mApiConfigManager.isUsernameLoginEnabled() == false) || (mNabUtil
                .isStateProvisioned() == true)) && (mBaseActivityUtils
                .isLargeScreen() == false) && (mApiConfigManager.isTabletFlowEnabled() == false)&&(mVZTLoginDisplayer!=1))

        {
            loginNumber.setEnabled(false);
            loginNumber.setFocusable(false);
        }

        if (!mApiConfigManager.isTabletFlowEnabled()) {

            TextView forgotUserNameLinkView = (TextView) findViewById(R.id.fotgot_username_link);
            TextView forgotPasswordLinkView = (TextView) findViewById(R.id.forgot_password_link);
            mSpanTokensHelper.enableLinkMovement(forgotUserNameLinkView);
            mSpanTokensHelper.enableLinkMovement(forgotPasswordLinkView);


            // The extra 0 or 1, or a VZT-authorized user, gets the first pair of recovery URLs;
            // everyone else gets the _mobile variants, with the same link text.
            if ((mVZTLoginDisplayer == 0)||(mVZTLoginDisplayer == 1)||(mNabUtil.isAuthorizationTypeVZT())) {
                formatLinkText( getString(R.string.forgot_user_id_url), getString(R.string.forgot_user_id_link_text), token, forgotUserNameLinkView);
                formatLinkText( getString(R.string.forgot_password_url), getString(R.string.forgot_password_link_text), token, forgotPasswordLinkView);
            }else{
                formatLinkText( getString(R.string.forgot_user_id_url_mobile), getString(R.string.forgot_user_id_link_text), token, forgotUserNameLinkView);
                formatLinkText( getString(R.string.forgot_password_url_mobile), getString(R.string.forgot_password_link_text), token, forgotPasswordLinkView);
            }
            // INVISIBLE rather than GONE, so the link still takes up its space in the layout.
            if ((mNabUtil.isStateProvisioned() == true) || (mApiConfigManager.isUsernameLoginEnabled() == false)) {
                forgotUserNameLinkView.setVisibility(View.INVISIBLE);
            }

            // A login launched with the extra 0 or 1 overrides the settings above: the prefilled
            // number is cleared, the sign-in instructions are restored, the help text is hidden
            // and the forgot-user-id link is shown again.
            if ((mVZTLoginDisplayer == 0)||(mVZTLoginDisplayer == 1)) {
                actionBar.show();
                loginNumber.setText("");
                instructiveText.setText(getString(R.string.cloud_sign_in_instructions));
                signInInfo.setVisibility(View.INVISIBLE);
                forgotUserNameLinkView.setVisibility(View.VISIBLE);
            }

        }
        handleSignInButton(loginNumber, passwordText);
        showPassword.setOnCheckedChangeListener(new PasswordVisibilityListener(this, passwordText));

        // The terms text is set up only on large screens, and the null check allows a layout
        // without that view.
        if (mBaseActivityUtils.isLargeScreen()) {
            TextView termsAndCondLabelView = (TextView) findViewById(R.id.terms_and_conditions_text);
            String termsAndCondsRawString = getString(R.string.sign_in_terms_link_text);
            CharSequence termsAndCondsSequence = mSpanTokensHelper.applySpanBetweenTokens(
                    termsAndCondsRawString, token, new ForegroundColorSpan(getResources().getColor(R.color.color_0043)),
                    new UnderlineSpan(),
                    new WifiLogin$TosClickableSpan(mActivityLauncher, getApplicationContext())
                                                                                         );
            if (termsAndCondLabelView != null) {
                termsAndCondLabelView.setText(termsAndCondsSequence);
                termsAndCondLabelView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    private void handleSignInButton(EditText loginNumber, EditText passwordText) {
        signInButton.setOnClickListener(new SignInClickListener(this, loginNumber, passwordText));
    }

    // Accepts 10 digits, or 11 digits with a leading 1.
    final boolean isValidMdn(String manualDeviceMDN) {
        // Examples: "15551234567" has length 11 and starts with 1, so the result is true;
        // "25551234567" gives false; "5551234567" has length 10, so the result is true.
        return (manualDeviceMDN.length() == 11 && manualDeviceMDN.startsWith("1") || ((manualDeviceMDN.length() == 10) && true));
    }

    final void handleMdnChange() {
        showAlertDialog(getString(R.string.tablet_mdn_changed_message), new MdnChangeClickListener(this));
    }

    /**
     * Builds the request map and makes one service call. If serviceCall is empty and the user was
     * not logged out (or launchMainActivity is set), it requests GET_APP_TOKENS carrying
     * responseHandler when one exists. Without a handler, extra 1 requests GET_APP_TOKENS with the
     * tools-login fields, and anything else requests GET_ACCOUNT_SUMMARY with the large-screen
     * flag.
     */
    final void provisionApp() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The VZT parameters go in first, and populateNormalParams then adds the shared keys.
        if (mApiConfigManager.isUsernameLoginEnabled() == true) {
            populateParamsForVZTUser(data);
        }
        populateNormalParams(data);

        SharedPreferences prefs = mNabUiUtils.getNabPreferences();
        if ((TextUtils.isEmpty(serviceCall)) && ((mNabUiUtils.hasTheUserBeenLoggedOut() == false)||(launchMainActivity == true))) {
            if (responseHandler != null) {
                data.put("Handler", responseHandler);
                serviceHandler.makeServiceCall(NabActions.GET_APP_TOKENS, data);
            } else {
                if(mVZTLoginDisplayer==1){
                    data.put("vzt_wifi_login", mVZTLoginDisplayer);
                    data.put("vztLoginUsername", manualDeviceMdn);
                    data.put("vztLoginPassword", password);
                    serviceHandler.makeServiceCall(NabActions.GET_APP_TOKENS, data);
                }else {
                    data.put("device_tablet_type", mBaseActivityUtils.isLargeScreen());
                    serviceHandler.makeServiceCall(NabActions.GET_ACCOUNT_SUMMARY, data);
                }
            }
        } else {
            // Reached when serviceCall is set, or when the user was logged out without
            // launchMainActivity; this token request carries the endpoint-update flag.
            data.put("ACTION_WSG_UPDATE_ENDPOINTS", true);
            serviceHandler.makeServiceCall(NabActions.GET_APP_TOKENS, data);

            // Restore after a logout: refresh the global config if auth is enabled, turn on each
            // data class saved during sign-up, then clear that list and set
            // quick_start_view_status to 1.
            if ((mNabUiUtils.hasTheUserBeenLoggedOut() == true)&&(launchMainActivity == false)) {

                if (mAuthenticationStorage.isAuthEnabled()) {
                    mAsyncTaskHandler.executeAsyncTask(mDownloadGlobalConfigTaskFactory
                                                               .newDownloadGlobalConfigTask(wHandler), new Void[] {});
                }

                String dataClasses = prefs.getString("selected_dataclasses", null);
                if (dataClasses != null && dataClasses.trim().length() > 0) {
                    // The list is comma-separated; for example, "contacts,photos" becomes two
                    // settings rows, each updated to value 1.
                    String[] dataClassesArray = dataClasses.split(",");
                    updateSettingsTableForDataClasses(dataClassesArray);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("selected_dataclasses", null);
                editor.putInt("quick_start_view_status", 1);
                // commit writes synchronously, so the cleared list and the status are stored
                // before this method returns.
                editor.commit();
            }
        }
    }

    /**
     * Extra 0 starts over by clearing saved endpoints and tokens, then sends the VZT domain
     * header. Extra 1 sends the same header without clearing anything. In any other case only a
     * provisioned app gets a header, chosen by authorization type; otherwise no header is added.
     */
    private void populateParamsForVZTUser(HashMap<String, Object> data) {
        if (mVZTLoginDisplayer == 0) {
            clearExistingConfig();
            data.put("vzt_wifi_login", mVZTLoginDisplayer);
            data.put("SAM_DOMAIN_HEADER", "vzt.portal.sso");

        }else if (mVZTLoginDisplayer == 1){
            data.put("SAM_DOMAIN_HEADER", "vzt.portal.sso");

        }else if(mNabUtil.isStateProvisioned()){
                if(mNabUtil.isAuthorizationTypeVZT()){
                    data.put("SAM_DOMAIN_HEADER", "vzt.portal.sso");
                }else{
                    data.put("SAM_DOMAIN_HEADER", "vzw.portal.sso");
                }
        }
    }

    /**
     * Removes both stored location URIs and all auth tokens, so the next request starts without
     * earlier endpoints; putting null for a key removes it.
     */
    private void clearExistingConfig(){
        SharedPreferences sharedPreferences = mNabUtil.getNabPreferences();
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putString("prev_location.uri", null);
        preferencesEditor.putString("location.uri", null);
        preferencesEditor.commit();
        mAuthenticationStorage.clearTokens();
    }

    private void populateNormalParams(HashMap<String, Object> data) {
        data.put("loginUsername", manualDeviceMdn);
        data.put("loginPassword", password);
        data.put("accountName", manualDeviceMdn);
        data.put("X-SNCR-APP-ID", mApiConfigManager.getAppId());
        data.put("PARAM_GET_TOKEN_FROM_WIFI_SCREEN", true);

        // After a number change is detected on a provisioned app, the current device number is
        // sent as newMdn alongside the entered one.
        if (mNabUtil.isMDNChangeDetected() && mNabUtil.isStateProvisioned())
        {
            data.put("newMdn", mNabUtil.getDeviceMdn());
        }
    }

    /**
     * Each data-class name serves both as the row key passed to updateSettingByName and as the
     * stored name, with its value set to 1.
     */
    private void updateSettingsTableForDataClasses(String[] dataClassesArray) {
        for (String dataClass : dataClassesArray) {
            ContentValues values = new ContentValues();
            values.put("name", dataClass);
            values.put("value", 1);
            Settings$SettingsTable.updateSettingByName(getApplicationContext().getContentResolver(),
                    dataClass, values);
        }
    }

    /**
     * Saves the entered name and password with a SAVED_TIME timestamp in the nab preferences; it
     * runs on every successful summary or token result.
     */
    final void saveCredentialstoPreferences(String manualDeviceMDN, String loginPassword) {
        SharedPreferences prefs = mNabUiUtils.getNabPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("loginUsername", manualDeviceMDN);
        editor.putString("loginPassword", loginPassword);
        editor.putLong("SAVED_TIME", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Needs signUpObject from the account-summary result, and errorDisplayer already set by
     * WifiLoginNabCallback. With no lcid it hides progress, shows an error and re-enables the
     * button; otherwise tablet data-class sign-up opens.
     */
    final void launchSignupFlowIfDVExistsOrShowError() {
        if (TextUtils.isEmpty(signUpObject.lcid)) {
            dismissProgressDialog();
            errorDisplayer.showErrorDialog(getString(R.string.cloud_account_not_found));
            signInButton.setEnabled(true);
        } else {
            mActivityLauncher
                    .launchTabletSignupDataClasses(this, signUpObject);
        }
    }

    final void setContactsSyncToFullSync() {
        SharedPreferences prefs = mNabUiUtils.getNabPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FULL_SYNC", true);
        editor.putBoolean("logout", false);
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMemoriesUtils.clear();

        if (serviceHandler != null) {
            boolean ongoindTasks = serviceHandler.checkForOnGoingTasks();
            if (!ongoindTasks) {
                serviceHandler.unBindService();
            }
        }
        // The listener is removed here because testAuth and
        // handleWifiLoginPostExecuteForSncDownload register it.
        if (mApiConfigManager != null) {
            mApiConfigManager.removeChangeListener(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_CANCELED close the screen; any other code leaves it open. Both
        // pass on the back_key_action extra, which defaults to 0 when data is null.
        if (resultCode == RESULT_OK) {
            if (launchMainActivity) {
                mActivityLauncher.launchMainActivity(this, this.getIntent());
            }
            handlePrevBackKeyAction(resultCode, data);
            this.finish();
        } else if (resultCode == RESULT_CANCELED) {
            handlePrevBackKeyAction(resultCode, data);
            this.finish();
        }
    }

    private void handlePrevBackKeyAction(int resultCode, Intent data) {
        int buttonId = 0;
        if (data != null) {
            buttonId = data.getIntExtra("back_key_action", 0);
        }
        setResultData(resultCode, buttonId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        // The action bar's home button behaves like the back key.
        if (item.getItemId() == android.R.id.home) {

            super.onBackPressed();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Registers for config changes before starting, so the change the check produces reaches
     * onConfigChanged. A NabAtpHelper first downloads config through SncConfigTask; any other
     * helper goes straight to doAuthIfNeeded.
     */
    final void testAuth() {
        mApiConfigManager.addChangeListener(this);
        if (mAtpHelper instanceof NabAtpHelper) {
            new SncConfigTask(mLog, mAtpHelper, this, new TestAuthSncCallback(this)).execute();
        } else {
            mIntentActivityManager.doAuthIfNeeded();
        }
    }

    /**
     * Common end point for both config downloads. On success with a responseHandler set, listeners
     * are told authentication succeeded. Without one, the activity registers for changes and waits
     * on doAuthIfNeeded. On failure it shows a NabException built with 5 and reports
     * authentication failed.
     */
    final void handleWifiLoginPostExecuteForSncDownload(Exception e) {
        if (e == null) {
            if (responseHandler != null) {
                mAuthenticationListener.onAuthenticationSucceeded();
            } else {
                mApiConfigManager.addChangeListener(this);
                mIntentActivityManager.doAuthIfNeeded();
            }
        } else {
            dismissProgressDialog();
            errorDisplayer = mErrorDisplayFactory.newErrorDisplayer(this);
            NabException nabException = new NabException(5);
            errorDisplayer.showErrorDialog(nabException);
            mAuthenticationListener.onAuthenticationFailed();
        }

    }

    @Override
    public void onConfigChanged(ConfigChangedType type) {
        // Only CLIENT and CARRIER_AND_CLIENT changes count. The first one posts
        // ContentRestoreRunnable to the UI thread, and the flag makes later ones do nothing.
        if ((type == ConfigChangedType.CLIENT)
                || (type == ConfigChangedType.CARRIER_AND_CLIENT)) {
            mLog.e(LOG_TAG, "onConfigChanged= %s", type);
            if (!confListenerAlreadyTriggered) {
                confListenerAlreadyTriggered = true;
                runOnUiThread(new ContentRestoreRunnable(this));
            }
        }
    }

    /**
     * Dismisses the warning, starts a logout and a local-contents task in the background, then
     * asks the service to reset. The RESET_APP result in WifiLoginNabCallback then provisions
     * again.
     */
    final void resetApp() {
        mDialogFactory.dismissDialog(this, alertDialog);
        runLogoutTask();
        mAsyncTaskHandler.executeAsyncTask(new LocalContentsTask(getApplicationContext(), mLog,
                                                                 mLocalDescriptionCheckerProvider, null)
                ,
                new Void[] {});
        serviceHandler.makeServiceCall(NabActions.RESET_APP, null);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3);
    }

    private void runLogoutTask() {
        mLogOutTaskFactory.createLogOutTaskWithoutExit(getApplicationContext(), true, new LogOutResultReceiver(this, null), false)
                .execute();
    }

    /**
     * Warning dialog with one OK button that runs target. It is kept in alertDialog, and
     * cancelling it closes the activity through DialogCancelListener.
     */
    final void showAlertDialog(final String mMessage, final DialogInterface.OnClickListener target) {
        DialogDetails dialogDetails = new DialogDetails(this,
                                                        DialogDetails.MessageType.WARNING,
                                                        getString(R.string.sign_in_problem_title),
                                                        mMessage,
                                                        getString(R.string.button_ok),
                                                        target,
                                                        null,
                                                        null
        );
        alertDialog = mDialogFactory.createDialog(dialogDetails);
        alertDialog.setCancelable(true);
        alertDialog.setOwnerActivity(this);
        alertDialog.setOnCancelListener(new DialogCancelListener(this));
        mDialogFactory.showDialog(this, alertDialog);
    }

    /**
     * Information dialog that cannot be cancelled, and whose second button only dismisses it. It
     * is held in a local variable, not in alertDialog, so resetApp and onResume never touch it.
     */
    final void showAuthenticationDialog(String title, String message, String positiveButtonMessage,
            String negitiveButtonMessage, DialogInterface.OnClickListener listener) {
        DialogDetails dialogDetails = new DialogDetails(this, DialogDetails.MessageType.INFORMATION, title,
                                                        message, positiveButtonMessage, listener, negitiveButtonMessage, null
        );
        dialogDetails.setSecondButtonListener(new DialogDismissListener(this));
        CustomAlertDialog alertDialog = mDialogFactory.createDialog(dialogDetails);
        alertDialog.setCancelable(false);
        alertDialog.setOwnerActivity(this);
        alertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB && (alertDialog != null)) {
            mLog.debug(LOG_TAG, ": MDN_CHANGE onResume Dialog showing :", alertDialog.isShowing());
            alertDialog.hide();
            alertDialog.show();
        }
    }

    /**
     * Colours, underlines and links the token-delimited part of the text so that it opens
     * configDescriptiveText. An empty URL leaves the view's current text unchanged.
     */
    private void formatLinkText(String configDescriptiveText, CharSequence errorString, String token, TextView control) {
        if (!TextUtils.isEmpty(configDescriptiveText)) {
            CharSequence linkableString = mSpanTokensHelper.applySpanBetweenTokens(
                    errorString, token, new ForegroundColorSpan(getResources().getColor(R.color.color_0043)),
                    new UnderlineSpan(),
                    new StyleSpan(Typeface.NORMAL),
                    new LinkClickableSpan(configDescriptiveText, getApplicationContext())
                                                                                  );
            control.setText(linkableString);
        }
    }
}
