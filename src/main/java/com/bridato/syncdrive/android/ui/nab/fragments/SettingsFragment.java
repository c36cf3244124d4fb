/*
 * Settings screen of the sync app: it builds the settings list, shows online storage usage with an
 * upgrade prompt, and talks to the account service. onCreateView loads the stored sign-up object
 * from the "ch_prefs" complex preferences, filters the configured rows, builds the adapter,
 * creates the service handler around the SettingsFragment$2 callback and may request an account
 * summary, at most once every two minutes. Call results and preference changes come back through
 * SettingsFragment$2 and SettingsFragment$5, which update signUpObject and redraw the quota text
 * and bar. In two-pane layouts a row click replaces the detail fragment, otherwise a dialog or
 * activity opens, and the public on...Updated methods save the resulting choices.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.android.SimpleDb.Treasure;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;
import com.torsavio.android.wsgModel.contactsCommonObjects.Telephone;
import com.torsavio.android.wsgModel.contactsCommonObjects.TelephoneTypeEnum;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.StorageMeterTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.ByteUnit;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.MemoriesUtils;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AboutActivity;
import com.bridato.syncdrive.android.ui.gui.activities.AppConfigurationSetting;
import com.bridato.syncdrive.android.ui.gui.activities.MergeAccountsLoginActivity;
import com.bridato.syncdrive.android.ui.gui.activities.UpgradeActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AppConfigurationSettingsFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AppVersionFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.MergeAccountLoginFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.WebViewFragment;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.adapters.SettingsAdapter;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.nab.util.UnitValuePair;
import com.bridato.syncdrive.android.ui.util.BaInstalledHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;

public class SettingsFragment extends AbstractBaseFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Log tag, also used by the SettingsFragment$ helper classes.
     */
    static final String TAG = SettingsFragment.class.getName();

    /**
     * Top bar, hidden in onCreateView when no usage is stored or the account counts as
     * deactivated, and shown again by the account summary callback.
     */
    View mTopBar;

    /**
     * Cached copy of the object stored under "sign_up_object_13_5", reloaded in onCreateView,
     * onResume and on preference changes; with service calls on it stays null until one is stored.
     */
    SignUpObject signUpObject;

    /**
     * Last address that passed validation in onEmailAdressUpdated; the update callback and the
     * credentials retry both read it.
     */
    String emailAdr;

    private static final long STORAGE_METER_MIN_UPDATE_INTERVAL_MS = 1000 * 60;

    /**
     * Same value as the error code that makes the callback launch WifiLogin, so that activity's
     * result is matched here.
     */
    private static final int REQUEST_CREDENTIALS = 37;

    /**
     * Alert level from the stored account properties, -1 when there is none; 103 hides the
     * two-pane merge row and 102 turns a merge click into an information dialog.
     */
    private int serverStatusCode = -1;

    @Inject
    DialogFactory mDialogFactory;

    @Inject
    NabUiUtils mNabUiUtils;

    @Inject
    NabUtil mNabUtil;

    @Inject
    Log mLog;

    /**
     * Created in onCreateView around mNabCallBack; every account call of this screen goes through
     * it and its results arrive in SettingsFragment$2.
     */
    NabSyncServiceHandler syncServiceHandler;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    StorageMeterTaskFactory mStorageMeterTaskFactory;

    private NabCallback mNabCallBack;

    /**
     * Code of the last call started, 3 in onCreateView or 5 for an email update; passed to
     * WifiLogin so a retry can repeat it.
     */
    int currentNabActions;

    SettingsAdapter settingsAdapter;

    TextView mTextCurrentUsage;

    private ProgressBar mQuotaBar;

    ProgressDialog progressDialog;

    @Inject
    PreferencesEndPoint mPep;

    /**
     * Read from the make_NAB_call string resource; when false no account calls are made, an empty
     * sign-up object is created and email changes are saved locally.
     */
    private boolean mMakeNabCall = false;

    @Inject
    MemoriesUtils mMemoriesUtils;

    /**
     * Host activity cast in onAttach and cleared in onDetach; the many methods that dereference it
     * work only while attached.
     */
    private NabSettingsActivity mActivity;

    @Inject
    BaInstalledHelper mBaInstalledHelper;

    @Inject
    SpanTokensHelper mSpanTokensHelper;

    @Inject
    ErrorDisplayFactory mErrorDisplayFactory;

    /**
     * Replaced by each failed call that shows an error dialog.
     */
    ErrorDisplayer errorDisplayer;

    @Inject
    ToastFactory mToastFactory;

    @Inject
    Appenrich mAppenrich;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    /**
     * Preference key in "ch_prefs" read in onCreateView; 0 or absent means no recorded run, which
     * never blocks the summary call.
     */
    public static final String GET_ACCOUNT_SUMMARY_LAST_EXECUTED_TIME = "GET_ACCOUNT_SUMMARY_LAST_EXECUTED_TIME";

    /**
     * 120000 ms; a summary call is skipped while the recorded run is younger than this.
     */
    public static final long GET_ACCOUNT_SUMMARY_REQUEST_INTERVAL_MS = (2 * 60 * 1000); // 2
    // minutes

    private List<SettingsRow> settings_data = null;

    /**
     * The "ch_prefs" shared preferences, set only when the account does not count as deactivated.
     */
    private SharedPreferences mPrefs;

    private TextView mUpgradeText;

    private Button mUpgradeButton;

    /**
     * Asks for a storage meter refresh, throttled to one per minute, unless the account counts as
     * deactivated.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (!isAccountDeactivated())
        {
            mStorageUpdateRequestRunnable.run();
        }
    }

    /**
     * Reloads the stored sign-up object before redrawing; the quota check also rewrites the
     * upgrade prompt and hides text and bar when no usage can be shown.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        signUpObject = ComplexPreferences.getComplexPreferences(getActivity()
                .getApplicationContext(), "ch_prefs", Context.MODE_PRIVATE)
                .getObject("sign_up_object_13_5", SignUpObject.class);
        // When the quota is hidden, neither the text nor the storage request is touched.
        if(isQuotaDisplayedIfFeatureIsNotThere()){
            mTextCurrentUsage.setText(getCurrentQuotaUsageText());
            if (signUpObject != null)
            {
                setProgressBarQuota();
            }
            mStorageUpdateRequestRunnable.run();
        }
    }

    /**
     * Only a finishing activity drops queued storage requests from mStorageUpdateHandler; an
     * ordinary pause leaves them in place.
     */
    @Override
    public void onPause()
    {
        if (getActivity().isFinishing())
        {
            mStorageUpdateHandler.removeCallbacks(mStorageUpdateRequestRunnable);
        }
        super.onPause();
    }

    /**
     * Repeats a call after WifiLogin reports success, needing service calls on and reading the
     * call code from the returned "service_call" extra, default 0; only code 5 gets the email
     * parameter back, any other code is resent with null parameters. A cancel for any request code
     * resets the endpoint setting to 0, and every other result goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CREDENTIALS && resultCode == Activity.RESULT_OK && mMakeNabCall)
        {
            HashMap<String, Object> additionalParams = null;
            switch (data.getIntExtra("service_call", 0))
            {
                case 5:
                    additionalParams = new HashMap<String, Object>();
                    additionalParams.put("email", emailAdr);
                    signUpObject = ComplexPreferences.getComplexPreferences(mActivity.getApplicationContext(),
                            "ch_prefs", Context.MODE_PRIVATE)
                            .getObject("sign_up_object_13_5", SignUpObject.class);
                    break;
            }
            // make the same call again after WifiLogin success
            syncServiceHandler.makeServiceCall(data.getIntExtra(
                    "service_call", 0), additionalParams);
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            mNabUtil.updateGoolgeEnpointSettings(0);
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Undoes the listener registration made in onCreateView.
     */
    @Override
    public void onDestroy()
    {
        mPep.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Decides whether usage text and bar are shown and, as a side effect, sets their visibility
     * and rewrites the upgrade prompt. A deactivated account returns false with no view changes.
     * Otherwise the prompt uses settings_account_qouta_70GBmessage when the current feature code
     * equals that of the last entry of getSortedFeatures(), and the plain quota message otherwise.
     * The quota is hidden when signUpObject is null, when sizeSelected is 0, or when no existing
     * feature is found while service calls are on; e.g. an object with sizeSelected 0 returns
     * false and hides both views.
     */
    final boolean isQuotaDisplayedIfFeatureIsNotThere()
    {
        boolean showQuota = true;
        if(isAccountDeactivated()){
            showQuota =false;
        } else {
            int featureMessage;
            if(signUpObject != null && signUpObject.features.size()>0 &&  signUpObject.getSortedFeatures().get(signUpObject.features.size()-1).featureCode.equals(signUpObject.featureCode)){
                featureMessage = R.string.settings_account_qouta_70GBmessage;
            }
            else{
                featureMessage = R.string.settings_account_qouta_message;
            }
            // A boolean resource picks the plain button or the in-text "##" link; the chosen one
            // is set again on every call.
            if(getActivity().getResources().getBoolean(R.bool.is_ui_upgrade_button_enabled))
            {
                enableUpgradeButton(featureMessage, "##");
            }
        else
        {
                enableHyperLinkAndDisableButton(featureMessage, "##");
        }
        if(signUpObject == null ||((signUpObject.getExistingFeature() == null && mMakeNabCall) || signUpObject.sizeSelected ==0 )){
            mTextCurrentUsage.setVisibility(View.GONE);
            mQuotaBar.setVisibility(View.GONE);
            showQuota =false;
        }else{
            mTextCurrentUsage.setVisibility(View.VISIBLE);
            mQuotaBar.setVisibility(View.VISIBLE);
        }
        }
        return showQuota;
    }

    /**
     * Returns the authentication storage's isAuthEnabled() unchanged; callers treat true as a
     * deactivated account, hiding the top bar and quota and skipping the summary call.
     */
    private boolean isAccountDeactivated()
    {
        return mAuthenticationStorage.isAuthEnabled();
    }

    /**
     * Shows the message with the text between its "##" tokens coloured, underlined, bold and
     * clickable through SettingsFragment$UpgradeClickableSpan, and hides the button.
     */
    private void enableHyperLinkAndDisableButton(final int messageResourceId, String tokenForSpan)
    {
        String message = getString(messageResourceId);
        // note Clickable Span listens onclick Event...so
        // no need to explicitly write an onclick listner here
        CharSequence finalUpgradeMessage =
                mSpanTokensHelper.applySpanBetweenTokens(message, tokenForSpan,
                        new ForegroundColorSpan(getResources().getColor(R.color.hyper_link)),
                        new UnderlineSpan(),
                        new StyleSpan(Typeface.BOLD),
                        new SettingsFragment$UpgradeClickableSpan(this));
        mUpgradeText.setText(finalUpgradeMessage);
        // Without LinkMovementMethod the TextView does not pass taps to the clickable span.
        mUpgradeText.setMovementMethod(LinkMovementMethod.getInstance());

        mUpgradeText.setVisibility(View.VISIBLE);
        mUpgradeButton.setVisibility(View.GONE);

    }

    /**
     * Puts the message with its "##" tokens removed on the button and hides the link text; taps
     * reach onClick through the upgrade_btn id.
     */
    private void enableUpgradeButton(final int messageResourceId, String tokenForSpan)
    {
        CharSequence buttonText =
                mSpanTokensHelper.removeTokens(getActivity().getString(messageResourceId),
                        tokenForSpan);
        mUpgradeButton.setText(buttonText);
        mUpgradeButton.setOnClickListener(this);
        mUpgradeButton.setVisibility(View.VISIBLE);
        mUpgradeText.setVisibility(View.GONE);
    }

    /**
     * Information alert with a single OK button, which SettingsFragment$1 dismisses on click.
     */
    private void showDialog(String title, String message)
    {
        mNabUiUtils.showAlertDialog(getActivity(), DialogDetails.MessageType.INFORMATION, title,
                message, null, null, getString(R.string.tool_ok), new SettingsFragment$1(this));
    }

    /**
     * The host must be a NabSettingsActivity, otherwise the cast throws ClassCastException.
     */
    @Override
    public void onAttach(Activity activity)
    {
        mActivity = (NabSettingsActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        mActivity = null;
        super.onDetach();
    }

    /**
     * Order matters here: the quota views are found before the quota check runs, the stored
     * sign-up object is loaded and saved before that check, the callback is prepared before the
     * handler, and the adapter exists before the two-pane default selection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Views inflated here get the application context rather than the activity as their
        // context.
        LayoutInflater localInflater = inflater.cloneInContext(getActivity()
                .getApplicationContext());
        View rootView = localInflater.inflate(R.layout.settings_fragment_layout, null);
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text turns
        // service calls off.
        mMakeNabCall = Boolean.parseBoolean(getString(R.string.make_NAB_call));
        mTextCurrentUsage = (TextView) rootView.findViewById(R.id.textCurrentUsage);
        mQuotaBar = (ProgressBar) rootView.findViewById(R.id.meter);

        // Paired with the unregister call in onDestroy; each change then reaches
        // onSharedPreferenceChanged.
        mPep.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        AccountProperties userAccServerSettings = Treasure.getDocumentStore(getActivity().getApplicationContext(), null)
                .getObject("account_properties", AccountProperties.class);
        // Without stored properties or an alert, serverStatusCode keeps -1.
        if (userAccServerSettings != null && userAccServerSettings.getAlert() != null)
        {
            serverStatusCode = userAccServerSettings.getAlert().getAlertLevel();
        }

        ComplexPreferences comPreferences = getComPreferences();
        signUpObject = comPreferences.getObject("sign_up_object_13_5",
                SignUpObject.class);
        // With service calls off, an empty object is created so a local email and usage can be
        // stored; with calls on it stays null until a summary arrives.
        if (signUpObject == null && !mMakeNabCall)
        {
            signUpObject = new SignUpObject();
        }
        mTopBar = rootView.findViewById(R.id.topBar);
        // -1 means no usage is stored; then the top bar is hidden, as it is when there is no
        // sign-up object. Example: 1073741824 stored bytes become sizeSelected.
        long totalQuotaUsed = mPep.getLong("onlineStorageUsed", -1);
        // checking for -1bytes because sometimes the nav card is not being expanding
        if (totalQuotaUsed != -1 && signUpObject != null)
        {
            signUpObject.sizeSelected = totalQuotaUsed;
        }
        else
        {
            mTopBar.setVisibility(View.GONE);
        }
        // Saves the object back so the usage just copied in survives later reloads.
        if (signUpObject != null)
        {
            comPreferences.putObject("sign_up_object_13_5",
                    signUpObject);
            comPreferences.commit();
        }
        mUpgradeButton = (Button) rootView.findViewById(R.id.upgrade_btn);
        mUpgradeText = ((TextView) rootView.findViewById(R.id.manage_account_upsell));
        // Called only for its effect on the upgrade prompt and the quota views; the result is
        // ignored.
        isQuotaDisplayedIfFeatureIsNotThere();
        String[] rawSettings = getResources().getStringArray(R.array.settings_array);
        boolean showCloudSettings = getResources().getBoolean(
                R.bool.show_cloud_setting);
        settings_data = new ArrayList<SettingsRow>();
        boolean isTwoPane = mActivity.isTwoPane();
        // Row ids are positions in settings_array, and each check below drops one position in one
        // configuration; row 3 needs cloud settings shown and the email setting not hidden.
        // Example: two-pane with merge enabled, auth off and status 102 keeps row 4 but drops row
        // 7.
        for (int i = 0; i < rawSettings.length; i++)
        {
            // skip the rows that do not apply to this configuration
            if ((!showCloudSettings || mApiConfigManager.isEmailSettingHidden()) && i == 3)
            {
                continue;
            }
           if(isTwoPane && i==7){
               continue;
           }
           // Row 1 is dropped whenever auth is enabled.
           if( mAuthenticationStorage.isAuthEnabled() && i ==1){
               continue;
           }
            if(i ==6 && !mApiConfigManager.isAppConfigurationEnabled())
            {
                continue;
            }
            // In two-pane, merge row 4 is dropped when auth is enabled or the server alert is 103.
            if (mApiConfigManager.isMergeAccountEnabled() && isTwoPane
                    && (mAuthenticationStorage.isAuthEnabled()|| serverStatusCode == 103) && i == 4 )
            {
                continue;
            }

            // In single pane, row 4 is dropped whenever merge is enabled; the next check drops it
            // when merge is off.
            if (mApiConfigManager.isMergeAccountEnabled() && !isTwoPane
                    && i == 4)
            {
                continue;
            }

            if(!mApiConfigManager.isMergeAccountEnabled() && (i == 4 || i == 5))
            {
                continue;
            }
            // With merge enabled, row 5 is dropped here in two-pane and by the next check in
            // single pane.
            if(mApiConfigManager.isMergeAccountEnabled() && isTwoPane && i == 5)
            {
                continue;
            }
            if(mApiConfigManager.isMergeAccountEnabled() && !isTwoPane && i == 5)
            {
                continue;
            }

            // Row 6, when kept, is titled with a version label instead of its array text; an app
            // in system space on Ice Cream Sandwich or later gets the system-app label.
            if (i == 6 && mApiConfigManager.isAppConfigurationEnabled())
            {
                String versionName = "";
                if (mNabUiUtils.isAppInSystemSpace(getActivity().getApplicationContext()) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    versionName = getString(R.string.about_version_system_app);
                } else {
                    versionName = getString(R.string.about_version);
                }
                settings_data.add(new SettingsRow(i, versionName));
            }
            else
            {
                settings_data.add(new SettingsRow(i, rawSettings[i]));
            }

        }
        // Two-pane lists append the terms and privacy rows only when their URLs are non-empty; the
        // app version row is always added.
        if (isTwoPane)
        {
            if(!TextUtils.isEmpty(mApiConfigManager.getTermsAndConditionsUrl()))
                settings_data.add(new SettingsRow(SettingsRow.TERMS_OF_SERVICE_IDX,
                    getString(R.string.terms_and_conditions)));
            if(!TextUtils.isEmpty(mApiConfigManager.getPrivacyPolicyUrl()))
                settings_data.add(new SettingsRow(SettingsRow.PRIVACY_POLICY_IDX,
                    getString(R.string.privacy_policy)));
            settings_data.add(new SettingsRow(SettingsRow.APP_VERSION_IDX,
                    getString(R.string.app_version)));
        }
        // Data class states are built once here; onDataClassSettingUpdated later swaps in the
        // edited array.
        DataClass[] dataClasses = DataClass.getDataClasses(mActivity, mApiConfigManager, mNabUtil,
                mBaInstalledHelper, mBaseActivityUtils, mAuthenticationStorage);
        // The array holds the same SettingsRow objects as settings_data, so clearing the selection
        // through the list in onItemClick also changes what the adapter draws.
        SettingsRow[] seetingsRowArray = new SettingsRow[settings_data.size()];
        settings_data.toArray(seetingsRowArray);
        settingsAdapter = new SettingsAdapter(mActivity, R.layout.setting_row_layout,
                seetingsRowArray, dataClasses);
        ListView lv = (ListView) rootView.findViewById(android.R.id.list);
        lv.setAdapter(settingsAdapter);
        lv.setOnItemClickListener(this);
        // The callback must exist before the handler is created, since the handler is given it.
        prepareNabCallBack();
        syncServiceHandler = mNabSyncServiceHandlerFactory
                .newNabSyncServiceHandler(mNabCallBack);
        // A deactivated account never requests an account summary.
        if(isAccountDeactivated()){
            mTopBar.setVisibility(View.GONE);
        } else {
            // Recorded before the throttle check, so it is set even when the call is then skipped.
            currentNabActions = 3;

            mPrefs = mActivity.getSharedPreferences("ch_prefs", mActivity.MODE_PRIVATE);

            if (mMakeNabCall) {
                boolean syncAccountSummary = true;
                long lastExecuted = mPrefs.getLong(GET_ACCOUNT_SUMMARY_LAST_EXECUTED_TIME, 0);
                long currentTime = System.currentTimeMillis();
                // Example: a last run at 1000000 ms and a current time of 1100000 ms give 100000,
                // under 120000, so the call is skipped; at 1120000 ms it is made.
                if (lastExecuted != 0 && ((currentTime - lastExecuted) < GET_ACCOUNT_SUMMARY_REQUEST_INTERVAL_MS)) {
                    syncAccountSummary = false;
                    mLog.verbose(TAG, "Skipping GET_ACCOUNT_SUMMARY because too early");
                }
                if (syncAccountSummary) {
                    syncServiceHandler.makeServiceCall(NabActions.GET_ACCOUNT_SUMMARY, null);
                }
            }
        }

        // Two-pane layouts start with the first adapter row selected and the data classes pane
        // open, whichever row that is.
        if (mActivity.isTwoPane())
        {
            SettingsRow defaultRowItem = settingsAdapter.getItem(0);
            defaultRowItem.selected = true;
            showDataClassesSettingsDialog(defaultRowItem);
        }

        return rootView;
    }

    /**
     * Creates the callback that receives every account call result of this fragment.
     */
    private void prepareNabCallBack()
    {
        mNabCallBack = new SettingsFragment$2(this);
    }

    /**
     * Same "ch_prefs" store the callbacks use; it needs mActivity, so it works only while
     * attached.
     */
    final ComplexPreferences getComPreferences()
    {
        return ComplexPreferences.getComplexPreferences(mActivity.getApplicationContext(),
                "ch_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public void onDestroyView()
    {
        mMemoriesUtils.clear();
        super.onDestroyView();
    }

    /**
     * Builds the totalSpace string from the used size, the stored "onlineStorageAll" total and a
     * percentage, or returns "" without a sign-up object. A used size above the total is clamped
     * to it and saved, so later reads agree. The total never shows decimals; the used size shows
     * them only in gigabytes and is never given in bytes or kilobytes.
     */
    final String getCurrentQuotaUsageText()
    {
        if (signUpObject != null)
        {
            // -1 when no total is stored.
            long totalQuota = mPep.getLong("onlineStorageAll", -1);
            UnitValuePair uvp = UnitValuePair.truncateSize(Math.round((double) signUpObject.sizeSelected));
            UnitValuePair uvpTotal = UnitValuePair.truncateSize(Math.round((double) totalQuota));
            long percentage = 0;
            if (Math.round((double) signUpObject.sizeSelected) > Math.round((double) totalQuota))
            {
                signUpObject.sizeSelected = totalQuota;
                ComplexPreferences comPreferences = getComPreferences();
                comPreferences.putObject("sign_up_object_13_5", signUpObject);
                comPreferences.commit();

                uvp = UnitValuePair.truncateSize(Math.round((double) signUpObject.sizeSelected));
            }
            uvpTotal.setForceNoDecimals(true);
            if (!uvp.getUnit().equals(ByteUnit.GIGA_BYTES))
            {
                uvp.setForceNoDecimals(true);
            }
            uvp.setForceNoBytesOrKBytes(true);
            // The percentage stays 0 unless both formatted sizes are positive.
            percentage = calculatePercentage(uvp, uvpTotal, totalQuota, percentage);

            StringBuilder message = new StringBuilder(getResources().getString(R.string.totalSpace,
                    uvp.toString(), uvpTotal.toString(),
                    String.valueOf(percentage) + "%"));
            return message.toString();
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns the incoming percentage unchanged when either formatted value is not positive;
     * otherwise it rounds 100 * used / total in double arithmetic and caps it at 100. Example:
     * 2147483648 used of 5368709120 gives 40.0, so 40.
     */
    private long calculatePercentage(UnitValuePair uvp,
                                     UnitValuePair uvpTotal,
                                     long totalQuota,
                                     long percentage)
    {
        if (uvp.getValue() > 0 && uvpTotal.getValue() > 0)
        {
            percentage = Math.round( 100.0 * signUpObject.sizeSelected / totalQuota);
            if (percentage > 100)
            {
                percentage = 100;
            }

        }
        return percentage;
    }

    /**
     * Bar maximum and progress are kept in kilobytes (bytes / 1024) so they fit an int; e.g. a
     * 5368709120-byte total gives a maximum of 5242880, and a missing total of -1 gives 0. Needs a
     * non-null signUpObject.
     */
    final void setProgressBarQuota()
    {

        long totalQuota =
                mPep.getLong("onlineStorageAll", -1);
        mQuotaBar.setMax((int) (totalQuota / 1024));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            mQuotaBar.setProgress(0);
        }
        mQuotaBar.setProgress((int) (signUpObject.sizeSelected / 1024));

    }

    /**
     * Clears every row's selection, marks the clicked row only in two-pane, opens the matching
     * screen by row id, then redraws so the highlight follows.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView,
                            View view,
                            int position,
                            long id)
    {
        // First unselect all
        for (SettingsRow everyRow : settings_data)
        {
            everyRow.selected = false;
        }

        SettingsRow settingsRow = settingsAdapter.getItem(position);

        if (mActivity.isTwoPane())
        {
            settingsRow.selected = true;
        }
        switch (settingsRow._id)
        {
            case SettingsRow.DATACLASSES_IDX:
                showDataClassesSettingsDialog(settingsRow);
                break;
            case SettingsRow.NETWORK_IDX:
                showNetworkSettingsDialog(settingsRow);
                break;
            case SettingsRow.INTERVAL_IDX:
                showIntervalSettingsDialog(settingsRow);
                break;
            case SettingsRow.EMAIL_IDX:
                showEmailSettingsDialog(settingsRow);
                break;
            case SettingsRow.MERGE_ACCOUNT_IDX:
                showMergeAccountLoginActivity();
                break;
            case SettingsRow.VZT_LOGIN_IDX:
               mActivityLauncher.launchVZTWifiLogin(getActivity(), 1);
                break;
            case SettingsRow.APP_CONFIGURATION_SETTING:
                showAppConfigurationActivity();
                break;
            case SettingsRow.ABOUT_IDX:
                showAboutActivity(settingsRow);
                break;
            case SettingsRow.TERMS_OF_SERVICE_IDX:
                showWebViewFragment(settingsRow, mApiConfigManager.getTermsAndConditionsUrl());
                break;
            case SettingsRow.PRIVACY_POLICY_IDX:
                showWebViewFragment(settingsRow, mApiConfigManager.getPrivacyPolicyUrl());
                break;
            case SettingsRow.APP_VERSION_IDX:
                showAppVersion(settingsRow);
                break;
        }
        settingsAdapter.notifyDataSetChanged();
    }

    private void showAboutActivity(SettingsRow settingsRow)
    {
        startActivity(new Intent(getActivity(), AboutActivity.class));
    }

    /**
     * In two-pane, a server alert of 102 shows a restore message instead of the login pane;
     * otherwise the pane, or in single pane the activity, opens.
     */
    private void showMergeAccountLoginActivity()
    {
        if (mActivity.isTwoPane())
        {
            if (serverStatusCode == 102)
            {
                showDialog(getString(R.string.settings_merge_account_aggregation_msg_title),
                        getString(R.string.settings_merge_account_restore_msg));
            }
            else
            {
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.master_detail_container, new MergeAccountLoginFragment(),
                                MergeAccountsLoginActivity.class.getName()).commit();
            }
        }
        else
        {
            startActivity(new Intent(getActivity(), MergeAccountsLoginActivity.class));
        }
    }

    /**
     * Like the other show methods, two-pane replaces the fragment in master_detail_container while
     * single pane opens a separate screen.
     */
    private void showAppConfigurationActivity()
    {
        if (mActivity.isTwoPane())
        {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.master_detail_container, new AppConfigurationSettingsFragment(),
                            AppConfigurationSetting.class.getName()).commit();
        }
        else
        {
            startActivity(new Intent(getActivity(), AppConfigurationSetting.class));
        }
    }

    /**
     * Single-pane dialog titles replace the exact, case-sensitive text "back up" with "Back Up ",
     * e.g. "Data to back up" becomes "Data to Back Up " with a trailing space.
     */
    private void showDataClassesSettingsDialog(SettingsRow settingsRow)
    {
        if (mActivity.isTwoPane())
        {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.master_detail_container, new SettingsDataclassesDialog(),
                            SettingsDataclassesDialog.class.getName()).commit();
        }
        else
        {
            SettingsDataclassesDialog dataclassesDialog =
                    new SettingsDataclassesDialog(settingsRow.title.replace("back up", "Back Up "));
            dataclassesDialog.show(mActivity);
        }
    }

    /**
     * Only two-pane shows the page; in single pane the click does nothing, and onCreateView adds
     * these rows only in two-pane.
     */
    private void showWebViewFragment(SettingsRow settingsRow, String url)
    {
        if (mActivity.isTwoPane())
        {
            Bundle b = new Bundle();
            b.putString(WebViewFragment.PARAMETER_URL, url);
            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(b);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.master_detail_container, fragment, WebViewFragment.class.getName())
                    .commit();
        }
    }

    private void showAppVersion(SettingsRow settingsRow)
    {
        if (mActivity.isTwoPane())
        {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.master_detail_container, new AppVersionFragment(),
                            AppVersionFragment.class.getName()).commit();
        }
    }

    /**
     * Writes each class's selected flag as 1 or 0 to the settings table under its type, sets the
     * sync switch by whether any class is on, swaps the adapter's data classes and always shows a
     * toast. One SETTINGS_OFF_TO_ON event is emitted when at least one class went from off to on.
     * Example: contacts on to on and photos off to on with instantUpload -1 write 1, 1 and
     * instant.photo.upload 0, enable sync and emit the event.
     */
    public void onDataClassSettingUpdated(DataClass[] settingsRows)
    {
        boolean isAnyOfTheClassEnabled = false;
		boolean isAnyOnChecked = false;
        for (DataClass everyClass : settingsRows)
        {
            ContentValues values = new ContentValues();
            values.put("name", everyClass.type);
            values.put("value", everyClass.selected ? 1 : 0);
            Settings$SettingsTable.updateSettingByName(mActivity.getContentResolver(),
                    everyClass.type, values);
            if (everyClass.selected)
            {
                isAnyOfTheClassEnabled |= true;
            }
			// Only the first class turned on is logged; the flag then stays set for the rest of
			// the loop.
			if(!isAnyOnChecked && !everyClass.previousSelectedState && everyClass.selected)
			{
				mLog.debug(TAG,"Appenrich: onDataClassSettingUpdated() | DataClass: %s turned ON", everyClass.type);
				isAnyOnChecked=true;
			}
            if ("photos.sync".equals(everyClass.type))
            {
                ContentValues instantPhotoUploadValue = new ContentValues();
                instantPhotoUploadValue.put("name",
                        "instant.photo.upload");
                // A negative instantUpload is stored as 0.
                instantPhotoUploadValue.put("value", everyClass.instantUpload >= 0? everyClass.instantUpload
                        :0);
                Settings$SettingsTable.updateSettingByName(mActivity.getContentResolver(),
                        "instant.photo.upload", instantPhotoUploadValue);
            }
        }
		// Sync is switched only when a cloud account exists.
		if(mNabUiUtils.cloudAccountExists()){
			mNabUiUtils.enableSyncInSettings(isAnyOfTheClassEnabled);
		   }
        settingsAdapter.swapDataClass(settingsRows);
        settingsAdapter.notifyDataSetChanged();
		
		
		if(isAnyOnChecked)
		{
			mLog.debug(TAG,"Appenrich: onDataClassSettingUpdated() one of the setting changed from OFF to ON");
			mAppenrich.emitAppEvent("SETTINGS_OFF_TO_ON");
		}
        mToastFactory.makeToastFromText(
                getString(R.string.settings_dataselection_changed), Toast.LENGTH_SHORT).show();
    }

    private void showNetworkSettingsDialog(SettingsRow settingsRow)
    {
        if (mActivity.isTwoPane())
        {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.master_detail_container, new SettingsNetworkDialog(),
                            SettingsNetworkDialog.class.getName()).commit();
        }
        else
        {
            SettingsNetworkDialog networkDialog =
                    new SettingsNetworkDialog(settingsRow.title.replace("back up", "Back Up "));
            networkDialog.show(mActivity);
        }
    }

    /**
     * Redraws the list, emits SETTINGS_CHANGED and confirms with a toast; the network choice
     * itself is not written here.
     */
    public void onNetworkSettingUpdated()
    {
        settingsAdapter.notifyDataSetChanged();
        mAppenrich.emitAppEvent("SETTINGS_CHANGED");
        mToastFactory.makeToastFromText(
                getString(R.string.settings_connectivity_status_changed), Toast.LENGTH_SHORT)
                .show();
    }

    private void showIntervalSettingsDialog(SettingsRow settingsRow)
    {
        if (mActivity.isTwoPane())
        {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.master_detail_container, new SettingsIntervalDialog(),
                            SettingsIntervalDialog.class.getName()).commit();
        }
        else
        {

            SettingsIntervalDialog intervalDialog =
                    new SettingsIntervalDialog(settingsRow.title.replace("back up", "Back Up "));
            intervalDialog.show(mActivity);
        }

    }

    /**
     * Same steps as onNetworkSettingUpdated, with the interval toast.
     */
    public void onIntervalSettingUpdated()
    {
        settingsAdapter.notifyDataSetChanged();
        mAppenrich.emitAppEvent("SETTINGS_CHANGED");
        mToastFactory.makeToastFromText(
                getString(R.string.settings_interval_changed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Single-pane titles replace the exact text "address" with "Address ", e.g. "Email address"
     * becomes "Email Address ".
     */
    private void showEmailSettingsDialog(SettingsRow settingsRow)
    {
        if (mActivity.isTwoPane())
        {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.master_detail_container, new SettingsEmailDialog(),
                            SettingsEmailDialog.class.getName()).commit();
        }
        else
        {
            SettingsEmailDialog emailDialog =
                    new SettingsEmailDialog(settingsRow.title.replace("address", "Address "));
            emailDialog.show(mActivity);
        }

    }

    /**
     * Returns false with a toast for an empty or invalid address. A valid one is kept in emailAdr;
     * with service calls on it is sent as UPDATEACCOUNT under a non-cancelable progress dialog and
     * saved only by the callback on success, otherwise it goes to the settings table and the
     * stored sign-up object at once.
     */
    public boolean onEmailAdressUpdated(String newEmail)
    {
        if (!TextUtils.isEmpty(newEmail) && mNabUiUtils.isValidEmailValid(newEmail))
        {
            emailAdr = newEmail;
            mAppenrich.emitAppEvent("SETTINGS_CHANGED");
            if (mMakeNabCall)
            {
                HashMap<String, Object> additionalParams = new HashMap<String, Object>();
                additionalParams.put("email", emailAdr);
                showProgressDialog("Updating Account");
                // Lets a WifiLogin retry resend the update with the email parameter.
                currentNabActions = 5;
                syncServiceHandler.makeServiceCall(NabActions.UPDATEACCOUNT,
                        additionalParams);
            }
            else
            {
                ComplexPreferences complexPreferences = ComplexPreferences
                        .getComplexPreferences(getActivity().getApplicationContext(),
                                "ch_prefs", Context.MODE_PRIVATE);
                ContentValues values = new ContentValues();
                values.put("name", "email.address");
                values.put("value", emailAdr);
                Settings$SettingsTable.updateSettingByName(getActivity()
                                .getContentResolver(), "email.address", values
                );
                settingsAdapter.notifyDataSetChanged();
                // Relies on onCreateView having created signUpObject, which it does when service
                // calls are off.
                signUpObject.email = emailAdr;
                complexPreferences.putObject("sign_up_object_13_5", signUpObject);
                complexPreferences.commit();
                mToastFactory.makeToastFromText(
                        getString(R.string.settings_email_changed), Toast.LENGTH_SHORT)
                        .show();
            }
            return true;
        }
        else
        {
            mToastFactory.makeToastFromText(
                    getString(R.string.error_authentication_actions_invalid_email_address),
                    Toast.LENGTH_SHORT).show();

            return false;
        }

    }

    /**
     * Only when the map has "email": sets the object's email and writes it to the settings table
     * through the caller's ContentValues.
     */
    final void updateSettingsTableWithEmail(Map<String, Object> map,
             ContentValues values, SignUpObject signUpObjectCH)
    {
        if (map.containsKey("email"))
        {
            signUpObjectCH.email = (String) map.get("email");
            values.put("name", "email.address");
            values.put("value", signUpObjectCH.email);
            Settings$SettingsTable.updateSettingByName(getActivity()
                    .getContentResolver(), "email.address", values);
        }
    }

    /**
     * Walks the dirty cursor to its end, so only the last row's _id is used, then reads that
     * contact's data rows and sends them as a profile contact with SET_PROFILE_CONTACT. Name rows
     * set given and family name from data2 and data3. Phone rows all write into one Telephone, so
     * the last number wins, and its type is set to MOBILE only when data2 is 2. The phone list
     * always holds exactly one entry, a Telephone without a number when no phone row exists.
     */
    final void sendProfileToServer(Cursor results)
    {
        int mOldContactId = 0;
        while (results.moveToNext())
        {
            mOldContactId = results.getInt(results
                    .getColumnIndex("_id"));
        }
        Cursor cursor = mActivity.getContentResolver().query(ContactsCloud.Data.CONTENT_URI, null,
                "contact_id=?", new String[]{String.valueOf(mOldContactId)}, null);
        Contact contact = Contact.obtain(LogImpl.getInstance());
        contact.markAsProfile(true);
        Telephone phone = new Telephone();
        while (cursor.moveToNext())
        {
            String data = cursor.getString(cursor.getColumnIndex("mimetype"));
            if (data.equals("vnd.vcast.cursor.item/name"))
            {
                String contactName = cursor.getString(cursor
                        .getColumnIndex("data2"));
                String contactLastName = cursor.getString(cursor
                        .getColumnIndex("data3"));
                contact.setGivenName(contactName);
                contact.setFamilyName(contactLastName);
            }
            else if (data.equals("vnd.vcast.cursor.item/phone_v2"))
            {
                int phoneType = cursor.getInt(cursor
                        .getColumnIndex("data2"));
                String phoneNumber = cursor.getString(cursor
                        .getColumnIndex("data1"));
                phone.setNumber(phoneNumber);
                switch (phoneType)
                {
                    case 2:
                        phone.setType(TelephoneTypeEnum.MOBILE.toString());
                        break;
                }
            }
        }
        List<Telephone> listPhone = new ArrayList<Telephone>();
        listPhone.add(phone);
        contact.setPhones(listPhone);
        HashMap<String, Object> additionalParams = new HashMap<String, Object>();
        additionalParams.put("profilecontact", contact);
        syncServiceHandler.makeServiceCall(NabActions.SET_PROFILE_CONTACT,
                additionalParams);
    }

    /**
     * Non-cancelable spinner kept in progressDialog so the account callback can dismiss it; a null
     * message leaves it without text.
     */
    void showProgressDialog(String message)
    {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOwnerActivity(getActivity());
        if (message != null)
        {
            progressDialog.setMessage(message);
        }
        progressDialog.show();
    }

    /**
     * Created at construction, so it is bound to the looper of the thread that builds the
     * fragment; onPause removes queued requests from it.
     */
    private Handler mStorageUpdateHandler = new Handler();

    /**
     * Built in field initializers, so both runnables exist before onStart runs the request
     * runnable.
     */
    private Runnable mStorageUpdateRequestRunnable = createStorageUpdateRequestRunnable();

    /**
     * Package-visible because the account callback posts it to the UI thread.
     */
    Runnable mStorageUpdateRunnable = createStorageUpdateRunnable();

    private Runnable createStorageUpdateRunnable()
    {
        return new SettingsFragment$3(this);
    }

    private Runnable createStorageUpdateRequestRunnable()
    {
        return new SettingsFragment$4(this);
    }

    /**
     * Ignores changes after detach; otherwise SettingsFragment$5 handles the key on the UI thread.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                          final String key)
    {
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new SettingsFragment$5(this, key));
        }
    }

    /**
     * Only when the quota is shown and a usage value is stored: reloads the stored object, copies
     * the usage into sizeSelected, saves it and redraws text and bar. The quota check still sees
     * the cached object from before the reload.
     */
    final void fillInOnlineStorageMeterBar()
    {
        if (isQuotaDisplayedIfFeatureIsNotThere())
        {
            mLog.verbose(TAG, "fillInOnlineStorageMeterBar: updating usage meter");
            long totalQuotaUsed = mPep.getLong(
                    "onlineStorageUsed", -1);

            if (totalQuotaUsed != -1)
            {
                ComplexPreferences comPreferences = getComPreferences();
                signUpObject = comPreferences.getObject("sign_up_object_13_5",
                        SignUpObject.class);
                if (signUpObject != null)
                {
                    signUpObject.sizeSelected = totalQuotaUsed;
                    comPreferences.putObject(
                            "sign_up_object_13_5", signUpObject);
                    comPreferences.commit();
                    mTextCurrentUsage.setText(getCurrentQuotaUsageText());
                    setProgressBarQuota();
                }
            }
        }
    }

    /**
     * Handles only the upgrade button and link, and does nothing without a sign-up object. When
     * feature changes are allowed and the quota is shown, builds with service calls on open quota
     * management and others open UpgradeActivity, single-top when it uses the dialog theme;
     * allowed changes with a hidden quota show a disable-feature dialog. When changes are not
     * allowed, a "VZT" deactivate type, in any letter case, gets its own message.
     */
    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();
        if (viewId == R.id.manage_account_upsell || viewId == R.id.upgrade_btn)
        {
            if (signUpObject == null)
            {
                return;
            }
            mLog.verbose(TAG, "signUpObject.allowFeatureChange : " + signUpObject.allowFeatureChange);

            if(signUpObject.allowFeatureChange) {

                if(isQuotaDisplayedIfFeatureIsNotThere()){
                    if (mMakeNabCall) {
                        mActivityLauncher.launchQuotaManagementActivity(getActivity());
                    } else {
                        boolean useDialogLikeTheme = showTabletUI();
                        Intent upgradeIntent = new Intent(getActivity(), UpgradeActivity.class);
                        upgradeIntent.putExtra("use_dialog_theme", useDialogLikeTheme);
                        if (useDialogLikeTheme) {
                            upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                        startActivity(upgradeIntent);
                    }
                }
                else {
                    showDialog(getString(R.string.disable_feature_title), getString(R.string.disable_feature_msg));
                }

            } else {
                if (signUpObject.deactivateCloudType != null && signUpObject.deactivateCloudType.equalsIgnoreCase("VZT")) {
                    showDialog(getString(R.string.disable_feature_title),
                            getString(R.string.webwork_disallow_message));
                } else {
                    showDialog(getString(R.string.disable_feature_title),
                            getString(R.string.disable_feature_message));
                }
            }

        }
    }
 }
