/*
 * Shared base for the content-transfer activities. onCreate injects the fields, keeps the screen
 * on and installs a custom action-bar title, and each onResume/onPause records a page interaction
 * in the data-collection model under the subclass's getLogTag value. Subclasses must implement
 * getLogTag and call through to these lifecycle methods. The class holds one progress-dialog
 * reference that the show, set and dismiss helpers share. It also fills device, account, platform,
 * version and Wi-Fi details into the data-collection model, maps sync content-type keys to labels
 * and icons, and checks phone numbers against roaming and the network validator.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.application.ErrorListener;
import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.DataCollectorHandler;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.MobileContentTransfer;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.NetworkValidator;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.util.MobileContentTransferUtils;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.model.util.listeners.TelephonyState;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.p2p.utils.AccessPoint;
import com.bridato.syncdrive.android.ui.p2p.utils.RoutersList;
import com.minonia.dc.DataCollectionWrapper;
import com.minonia.p2p.containers.datacollector.NPValues;

import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;

/**
 * Create a common all useful behavior activity for mct activities.
 */
public abstract class MctBaseActivity extends RootActivity implements ErrorListener, IDataCollectorConstants
{
    /**
     * Used by forgetWhitelistedNetworks and the version logging; most other log calls use
     * getLogTag() instead.
     */
    static final String TAG = MctBaseActivity.class.getSimpleName();

    @Inject
    protected Log mLog;

    @Inject
    ConnectivityManager mConnectivityManager;

    /**
     * showProgressDialog overwrites this reference and dismissProgressDialog sets it to null,
     * after which the message setters do nothing.
     */
    protected ProgressDialog progressDialog;

    @Inject
    protected TelephonyState mTelephonyState;

    @Inject
    protected TelephonyManager mTelephonyManager;

    @Inject
    protected NabUtil mNabUtil;

    @Inject
    PreferenceManager mPreferenceManager;

    @Inject
    DataCollectionWrapper dataCollectionWrapper;

    @Inject
    protected PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    MobileContentTransferUtils mobileContentTransferUtils;

    @Inject
    Analytics mClientAnalytics;

    @Inject
    protected NetworkValidator mNetworkValidator;

    @Inject
    MobileContentTransfer mobileContentTransfer;

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Its toString() is both the log tag and the page name for the onResume/onPause interactions,
     * so it must be non-null and stable across both calls.
     */
    protected abstract Object getLogTag();

    @Override
    protected void onResume()
    {
        mLog.debug(getLogTag().toString(), "%s.onResume",this.getClass().getName());
        super.onResume();
        // Only builds whose is_mstore_app resource is true check for app exit on resume; other
        // builds go straight to recording the interaction.
        if(getResources().getBoolean(R.bool.is_mstore_app))
        {

            // While the application is exiting, each activity that resumes marks itself exited,
            // keeps the state at EXITING and finishes, so the activities close one after another;
            // otherwise a resume sets the state to RUNNING.
            if (mApiConfigManager.getApplicationState() == ApplicationState.EXITING || mApiConfigManager.isAppExiting()) {
                mLog.debug(getLogTag().toString(), "%s.finishAllActivities: state=%s", this.getClass().getName(),

                        mApiConfigManager.getApplicationState());
                // Logs the current call stack by creating an Exception that is never thrown.
                mLog.debug(getLogTag().toString(),
                        "stacktrace(for debug): %s", android.util.Log.getStackTraceString(new Exception()));
                setExited(true);

                mApiConfigManager.setApplicationState(ApplicationState.EXITING);
                // Skips finish() when the activity is already finishing, so it is not finished a
                // second time.
                if (!isFinishing()) {
                    finish();
                }
                Runtime.getRuntime().gc();
            } else {
                mApiConfigManager.setApplicationState(ApplicationState.RUNNING);
            }
        }
        // Adds an interaction named by the tag; onPause updates the entry with the same name, so
        // both calls must get the same tag.
        dataCollectionWrapper.getDataCollection().getPages().addInteraction(getLogTag().toString());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        dataCollectionWrapper.getDataCollection().getPages().updateInteraction(getLogTag().toString());
    }

    /**
     * Builds an explicit intent from this activity to the given class and starts it, logging the
     * class first.
     */
    protected final void launchActivity(Class activity)
    {
        mLog.debug(getLogTag().toString(), activity.toString() + " started");
        startActivity(createIntent(activity));
    }

    protected final Intent createIntent(Class activity)
    {
        return new Intent(this, activity);
    }

    /**
     * Shows the device-pairing processing string in the dialog, and does nothing while no dialog
     * is open.
     */
    public final void setDefaultProgressMessage(int id) {
        if (progressDialog != null) {
            final String message = getString(R.string.device_pairing_processing);
            if (message != null){
                progressDialog.setMessage(message);
            }
        }
    }

    /**
     * Does nothing when no dialog is open or the message is null, so it can be called before
     * showProgress.
     */
    public final void setProgressMessage(String message) {
        if (progressDialog != null && message != null) {
                progressDialog.setMessage(message);
        }
    }

    /**
     * Resolves the string resource and opens a new dialog with that message.
     */
    public final void showProgress(int id) {
        final String message = getString(id);
        if(message != null) {
            showProgressDialog(message);
        }
    }

    /**
     * Deletes from the device's saved Wi-Fi configurations every network whose SSID is on the
     * whitelist. A null or empty whitelist, or a null configured-network list, leaves the
     * configurations untouched.
     */
    protected final void forgetWhitelistedNetworks(RoutersList whitelist)
    {
        if(null != whitelist && !whitelist.isWhitelistEmpty()) {
            final WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            final List<WifiConfiguration> networkList = wifi.getConfiguredNetworks();
            if(null != networkList) {
                for (final WifiConfiguration item : networkList) {
                    // Each configuration is wrapped in an AccessPoint so its SSID and network id
                    // can be read.
                    final AccessPoint ap = new AccessPoint(mLog, getBaseContext(), mPreferencesEndPoint, item);
                    if(whitelist.isWhitelisted(ap.getSsid())) {
                        // The network is disabled and then removed from the saved list, both by
                        // the same network id.
                        wifi.disableNetwork(ap.getNetworkId());
                        wifi.removeNetwork(ap.getNetworkId());

                        mLog.debug(TAG, "forgetWhitelistedNetworks(): ssid: %s, networkId: %d",
                                ap.getSsid(), ap.getNetworkId());
                    }
                }
            }
        }
    }

    /**
     * Creates a spinner dialog that the back key cannot cancel, so it stays open until
     * dismissProgressDialog is called.
     */
    public void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Hides, dismisses and drops the dialog; a later call with no dialog does nothing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ((InjectedApplication)getApplication()).inject(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The activity stays open if it was launched as the app entry activity (intent extra) or
        // if the app is not exiting; otherwise it finishes without registering the receiver.
        if (getIntent().getBooleanExtra(
                "is_app_entry_activity", false)
                || !mApiConfigManager.isAppExiting()) {
            // onDestroy unregisters it again.
            registerReceiver();

            if (hasActionBar()){
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            finish();
        }
        // This block runs on both branches. setDisplayOptions leaves only the custom view on, and
        // setDisplayHomeAsUpEnabled(false) comes after the earlier true, so the final bar shows
        // the include_title view with no up arrow.
        if (hasActionBar() ) {
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.include_title);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver();
        super.onDestroy();
    }

    /**
     * Writes into the title TextView of the custom action-bar view installed in onCreate; it does
     * nothing without an action bar or when that view is missing.
     */
    public final void setHeaderText(int textId)
    {
        if (hasActionBar() )
        {
            TextView textView = (TextView) getWindow().getDecorView().findViewById(
                    R.id.actionbar_seperated_title_textview);
            if (textView != null)
            {
                textView.setText(textId);
            }
        }
    }

    /**
     * Accepts every application state for these activities.
     */
    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState applicationState)
    {
        return true;
    }

    /**
     * Passes false, so connectivity warnings are not allowed for this activity.
     */
    @Override
    protected void setAllowConnectivityWarnings()
    {
        mActivityRuntimeState.setConnectivityWarningAllowed(this, false);
    }

    /**
     * Marks this activity as being in the content-transfer flow.
     */
    @Override
    protected void setInMctActivity()
    {
        mActivityRuntimeState.setInMctActivity(this, true);
    }

    /**
     * Errors reported through ErrorListener are dropped here unless a subclass overrides this.
     */
    @Override
    public void onError(String message)
    {

    }


    /**
     * Maps a sync content-type key to a display string. For messages and call logs with isCategory
     * true, the label is followed by a space and the mixed separator string. contentType must be
     * non-null, and an unknown key returns the literal INVALID_KEY.
     */
    protected final String getSyncLabel(String contentType, boolean isCategory)
    {
        if (contentType.equals("messages.sync"))
        {
            if (isCategory)
            {
                return getString(R.string.messages_label) + " " + getString(R.string.contacts_msgs_mixed_separator);
            }
            else
            {
                return getString(R.string.messages_label);
            }
        }
        if (contentType.equals("contacts.sync"))
        {
            return getString(R.string.contacts_label);
        }
        if (contentType.equals("calllogs.sync"))
        {
            if (isCategory)
            {
                return getString(R.string.call_log_label) + " " + getString(R.string.contacts_msgs_mixed_separator);
            }
            else
            {
                return getString(R.string.call_log_label);
            }
        }
        if (contentType.equals("photos.sync"))
        {
            return getString(R.string.mct_sync_pictures);
        }
        if (contentType.equals("videos.sync"))
        {
            return getString(R.string.mct_sync_videos);
        }
        if (contentType.equals("music.sync"))
        {
            return getString(R.string.mct_sync_music);
        }
        if (contentType.equals("document.sync"))
        {
            return getString(R.string.data_migration_json_document);
        }
        if (contentType.equals("contacts.sync.nonTransferrable"))
        {
            return getString(R.string.contacts_non_transferrable);
        }
        return "INVALID_KEY";
    }

    /**
     * Returns the drawable for a content type, and both contacts keys share one icon. An unknown
     * key returns 0, which is never a valid resource id, so callers must check for it. contentType
     * must be non-null.
     */
    protected static int getSyncIconResource(String contentType)
    {
        if (contentType.equals("messages.sync"))
        {
            return R.drawable.ic_mct_message_item;
        }
        if (contentType.equals("contacts.sync")
            || contentType.equals("contacts.sync.nonTransferrable"))
        {
            return R.drawable.ic_mct_contacts_item;
        }
        if (contentType.equals("calllogs.sync"))
        {
            return R.drawable.ic_mct_call_logs_item;
        }
        if (contentType.equals("photos.sync"))
        {
            return R.drawable.ic_mct_pictures_item;
        }
        if (contentType.equals("videos.sync"))
        {
            return R.drawable.ic_mct_videos_item;
        }
        if (contentType.equals("music.sync"))
        {
            return R.drawable.ic_mct_music_item;
        }
        if (contentType.equals("document.sync"))
        {
            return R.drawable.ic_mct_document_item;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Stores the given text as the connection state in the networking section of the
     * data-collection model.
     */
    protected final void setDataCollectionValue(String value)
    {
        dataCollectionWrapper.getDataCollection().getNetworking().setConnectionState(value);
    }

    protected final boolean isNabProvisioned()
    {
        return mNabUtil.isStateProvisioned();
    }

    /**
     * Works only when the is_data_collection_enabled resource is true. It gives the transfer
     * engine the activity name, the started state, percent and event strings and the analytics
     * object, then fills in device details; otherwise it only logs.
     */
    protected final void startDataCollection()
    {
        if (getResources().getBoolean(R.bool.is_data_collection_enabled))
        {
            mLog.info(getLogTag().toString(), "Data collection is enabled");
            String collectinActivityStartedState = getResources().getString(
                R.string.collection_activity_started_state);
            String collectinActivityStartedPercent = getResources().getString(
                R.string.collection_activity_started_percent);
            String collectinActivityStartedEvent = getResources().getString(
                R.string.collection_activity_started_event);
            String collectionActivityName = getResources().getString(
                R.string.collection_mct_activity_name);
            mobileContentTransfer.setDataCollectionDetails(true, collectionActivityName,
                collectinActivityStartedState, collectinActivityStartedPercent,
                collectinActivityStartedEvent, mClientAnalytics);
            applyDataCollectionDeviceSettings();
        }
        else
        {
            mLog.info(getLogTag().toString(), "Data collection is disabled");
        }
    }

    /**
     * Copies the current Wi-Fi connection's SSID, link speed and RSSI into the networking section.
     * Any exception, such as a null connection info or SSID, is logged, and the fields after the
     * failing step are not written.
     */
    protected final void applyDataCollectionWifiSettings()
    {
        if (getResources().getBoolean(R.bool.is_data_collection_enabled))
        {
            try
            {
                final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                final String ssid = wifiInfo.getSSID();
                // getSSID returns a named network in double quotes, which are removed here, e.g.
                // "Home" becomes Home.
                dataCollectionWrapper.getDataCollection().getNetworking().setSsid(ssid.replace("\"",""));
                dataCollectionWrapper.getDataCollection().getNetworking().setLinkSpeed(wifiInfo.getLinkSpeed());
                dataCollectionWrapper.getDataCollection().getNetworking().setRssi(wifiInfo.getRssi());
            }
            catch(Exception exception)
            {
                mLog.errorWithThrowable("applyDataCollectionWifiSettings", "error", exception);
            }
        }
    }

    /**
     * Does nothing unless data collection is enabled. It fills device and account info, time zone,
     * platform, application version, operator codes and app version into the shared model.
     */
    protected final void applyDataCollectionDeviceSettings()
    {
        if (getResources().getBoolean(R.bool.is_data_collection_enabled))
        {
            DataCollectorHandler.fillDeviceInfo(dataCollectionWrapper.getDataCollection().getDevice());
            // This is the manual number that MctMdnEntryActivity stored; it is handed to the
            // account fill alongside this activity.
            String manualMdn = mPreferencesEndPoint.getString(
                "manual_mdn");
            DataCollectorHandler.fillAccountInfo(MctBaseActivity.this,
                dataCollectionWrapper.getDataCollection().getAccount(), manualMdn);
            dataCollectionWrapper.getDataCollection().getNpValues().setTimeZone(TimeZone.getDefault().getID());
            // When both flags are set the store flag wins over the aio flag; when neither is set,
            // the default platform is used.
            if (getResources().getBoolean(R.bool.is_mstore_app))
            {
                dataCollectionWrapper.getDataCollection().getNpValues().setMstorePlatform();
            }
            else if (getResources().getBoolean(R.bool.is_aio_app))
            {
                 dataCollectionWrapper.getDataCollection().getNpValues().setAioPlatform();
            }
            else {
                dataCollectionWrapper.getDataCollection().getNpValues().setDefaultPlatform();
            }

            // The version is the prefix, an underscore and the versionName, with the prefix chosen
            // in the same flag order. For example, prefix p and versionName 1.2 give p_1.2; if the
            // package lookup fails, the string ends in the bare underscore.
            String prefix = getResources().getString(R.string.mcs_platform);
            if (getResources().getBoolean(R.bool.is_mstore_app))
            {
                prefix = getResources().getString(R.string.mct_version_prefix_store);
            }
            else if (getResources().getBoolean(R.bool.is_aio_app))
            {
                prefix = getResources().getString(R.string.mct_version_prefix_aio);
            }
            final StringBuilder builder = new StringBuilder(prefix);
            builder.append("_");
            try
            {
                final PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
                builder.append(packageInfo.versionName);
            }
            catch (PackageManager.NameNotFoundException nameNotFoundEx)
            {
                mLog.errorWithThrowable(TAG, "Cannot retrieve version", nameNotFoundEx);
            }
            mLog.debug(TAG, "Data Collection Application version is %s", builder);
            dataCollectionWrapper.getDataCollection().getApplication().setVersion(builder.toString());
            final NPValues npValues = dataCollectionWrapper.getDataCollection().getNpValues();
            // The operator codes are read through a TelephonyManager fetched here, not the
            // injected field.
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            npValues.setNetworkOperator(telephonyManager.getNetworkOperator());
            npValues.setSimOperator(telephonyManager.getSimOperator());
            try
            {
                // The package is looked up again for the NP values; if this lookup fails, the
                // error is logged and the app version stays unset.
                final PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
                npValues.setAppVersion(packageInfo.versionName);
            }
            catch (PackageManager.NameNotFoundException nameNotFoundEx)
            {
                mLog.errorWithThrowable(TAG, "Cannot retrieve version", nameNotFoundEx);
            }
        }
    }

    /**
     * Opens the warning screen with the cannot-connect-device title and the given body.
     */
    protected final void showWarning(String message)
    {
        startWarningActivity(getString(R.string.bd_title_cant_connect_device), message);
    }

    protected final void startWarningActivity(String title, String message)
    {
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK. NO_HISTORY
        // keeps the warning out of the back stack, and CLEAR_TOP closes any activities above an
        // existing warning instance.
        final Intent warningIntent = new Intent(getApplicationContext(), WarningActivity.class);
        warningIntent.putExtra("TITLE_FULL", title);
        warningIntent.putExtra("BODY_FULL", message);
        warningIntent.putExtra("checking_initial_sync", false);
        warningIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getApplicationContext().startActivity(warningIntent);
    }

    /**
     * Returns null for null or empty input and otherwise removes every non-digit, e.g. "(555)
     * 123-4567" becomes 5551234567. Input made only of non-digits gives an empty string, not null.
     */
    protected static String digitsOnly(String charSequence) {
        return TextUtils.isEmpty(charSequence) ? null : charSequence.replaceAll("\\D+","");
    }

    /**
     * Roaming always gives false; otherwise the network validator decides for this number. Each
     * result is logged.
     */
    protected final boolean isValidNetwork(String number) {
        boolean returnVal;
        if (!mTelephonyState.isRoaming()) {
            returnVal = mNetworkValidator.isNetworkAllowed(number);
        } else {
            mLog.debug(getLogTag().toString(), "isValidNetwork: Roaming, returning false");
            returnVal = false;
        }
        mLog.debug(getLogTag().toString(), "isValidNetwork: %b", returnVal);
        return returnVal;
    }

    /**
     * Formats only when the input is non-null and the format_phone_description resource is true;
     * otherwise it returns the input unchanged.
     */
    protected final String formatPhoneNumber(String digitsOnly) {

        String returnVal = digitsOnly;
        if (returnVal != null && getResources().getBoolean(R.bool.format_phone_description)) {
            returnVal = PhoneNumberUtils.formatNumber(returnVal);
        }
        return returnVal;
    }
}
