/*
 * Lets the user move to a different storage plan. It shows current usage against the existing
 * plan's quota, lists the other plans taken from the stored sign-up object, and asks the server to
 * switch plans. onCreateView loads the sign-up object from "ch_prefs", builds the plan array
 * without the existing plan, wires up the list and the next button, and sends service action 3.
 * The NabCallback from prepareNabCallBack rebuilds the list when action 3 answers and commits the
 * change when action 5, sent from the confirmation dialog, succeeds. currentNabActions records the
 * last action so a credentials failure can hand it to WifiLogin and onActivityResult can resend
 * it.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.analytics.Analytics;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.ByteUnit;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.ToastFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;
import com.bridato.syncdrive.android.ui.nab.adapters.QuotaManagementAdapter;
import com.bridato.syncdrive.android.ui.nab.model.DataPlan;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.Helper;
import com.bridato.syncdrive.android.ui.nab.util.UnitValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.inject.Inject;

public class QuotaManagementFragment extends AbstractBaseFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, AdapterView.OnItemClickListener, Constants {

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreateView when
     * savedInstanceState is not null.
     */
    private static final String SIZE_PARCEL_KEY = "size";
    private static final String SELETED_PLAN_PARCEL_KEY = "selected_plan";
    private static final String DATA_PARCEL_KEY = "data";
    private static final String USAGE_PARCEL_KEY = "usage";
    /**
     * Request code passed to startActivityForResult for the WifiLogin screen and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_CREDENTIALS = 37;

    private static final String LOG_TAG = "QuotaManagementFragment";

    @Inject
    ToastFactory mToastFactory;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;
    /**
     * Created in onCreateView with mNabCallBack, so the results of every service call made through
     * it arrive in that callback.
     */
    NabSyncServiceHandler syncServiceHandler;
    /**
     * Plans shown in the list, without the existing plan, in reverse getSortedFeatures order;
     * sizes are in bytes. An adapter position minus the header count indexes this array.
     */
    DataPlan[] mDataPlan_data;
    /**
     * Both values are in bytes: the existing plan's quota field multiplied by 1024 twice, and the
     * used storage.
     */
    long mActualPlanSize, mCurrentUsage;
    SignUpObject signUpObject;
    private Button mNextButton;
    QuotaManagementAdapter mAdapter;
    private ListView mListView;
    /**
     * Set by onItemClick. selectedPlanId keeps the id sent with action 5 so onActivityResult can
     * rebuild that request.
     */
    DataPlan selectedDataPlan;
    String selectedPlanId;
    ProgressDialog progressDialog;
    /**
     * Action number of the last service call, forwarded to WifiLogin when a call fails with error
     * code 37.
     */
    int currentNabActions;

    ErrorDisplayer errorDisplayer;

    @Inject
    DialogFactory mDialogFactory;

    @Inject
    ErrorDisplayFactory mErrorDisplayFactory;

    private NabCallback mNabCallBack;

    private ProgressBar mQuotaBar;
    private TextView mCurrentUsageView, mCurrentQuotaView;

    @Inject
    Appenrich mAppenrich;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    Analytics mClientAnalytics;

    @Inject
    SpanTokensHelper mSpanTokensHelper;

    public QuotaManagementFragment() {
        super();
    }

    @Override
    @SuppressLint("StringFormatMatches")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Without a container no view is built, and no handler, list or preference listener is set
        // up either.
        if (container == null) {
            return null;
        }
        // Runs before the sign-up object is read below, so that object's sizeSelected already
        // holds the latest "onlineStorageUsed" value.
        updateUsage();

        // The callback must exist first because the factory receives it when building the handler.
        prepareNabCallBack();
        syncServiceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(mNabCallBack);

        int listSize = 0;

        View v = inflater.inflate(2130903216, null);

        mListView = (ListView) v.findViewById(android.R.id.list);
        View header = inflater.inflate(2130903218, null);
        // The header and footer are added as non-selectable. onItemClick subtracts the header
        // count to map a row to the array.
        mListView.addHeaderView(header, null, false);
        View footer = inflater.inflate(2130903217, null);
        mListView.addFooterView(footer, null, false);

        signUpObject = ComplexPreferences.getComplexPreferences(getActivity()
                .getApplicationContext(), "ch_prefs", 0).getObject("sign_up_object_13_5",
                SignUpObject.class);
        // The L suffixes keep the arithmetic in long. For example, a quota of 5120 gives 5120 *
        // 1024 * 1024 = 5,368,709,120 bytes, which would overflow an int.
        mActualPlanSize = signUpObject.getExistingFeature().quota * 1024L * 1024L;// bytesize
        mCurrentUsage = signUpObject.sizeSelected;

        mCurrentUsageView = (TextView) v.findViewById(R.id.current_usage_view);
        mCurrentQuotaView = (TextView) v.findViewById(R.id.current_quota_view);
        mQuotaBar = (ProgressBar) v.findViewById(R.id.quota_bar);

        // A fresh start builds the plans from the stored features. A restore takes the array,
        // sizes and selection from the bundle instead.
        if (savedInstanceState == null) {
            List<Feature> features = signUpObject.getSortedFeatures();

            /*
             * Remove the user existing plan from the list
             */
            mDataPlan_data = new DataPlan[features.size() - 1];
            // The array is one slot shorter than the feature list because the existing plan is
            // skipped. With 4 features and the existing one at index 1, the loop reads indexes 3,
            // 2, 1, 0, skips 1, and fills slots 0 to 2.
            int i = 0;
            listSize = features.size();
            while (--listSize >= 0) {
                Feature feature = features.get(listSize);
                // The plans are taken in reverse sorted order.
                // We skip the existing user plan, so the counter is not increased
                if (!signUpObject.getExistingFeature().featureCode.equals(feature.featureCode)) {
                    // Inside this branch the feature codes differ, so the sixth argument evaluates
                    // to false for every plan built here.
                    mDataPlan_data[i] = new DataPlan(
                            feature.featureCode,
                            feature.name,
                            feature.charge,
                            feature.quota * 1024L * 1024L, // bytesize
                            false,
                            signUpObject.getExistingFeature().featureCode.equals(feature.featureCode),
                            feature.chargeFrequency);
                    i++;
                }
            }
        } else {
            // The saved values replace the usage and plan size read from the sign-up object above.
            mCurrentUsage = savedInstanceState.getLong(USAGE_PARCEL_KEY);
            mActualPlanSize = savedInstanceState.getLong(SIZE_PARCEL_KEY);
            Parcelable[] data = savedInstanceState.getParcelableArray(DATA_PARCEL_KEY);
            mDataPlan_data = new DataPlan[data.length];
            // getParcelableArray returns a Parcelable[] that cannot be cast to DataPlan[], so the
            // elements are copied into a typed array.
            System.arraycopy(data, 0, mDataPlan_data, 0, data.length);
            selectedDataPlan = savedInstanceState.getParcelable(SELETED_PLAN_PARCEL_KEY);
        }

        // Needs the three views found above and the loaded sign-up object.
        updateDisplayQuota();

        // The adapter gets its own ArrayList holding the same DataPlan objects. Flag changes on
        // array elements show after notifyDataSetChanged, but a new array must be pushed with
        // clear and add, as the callback does.
        mAdapter = new QuotaManagementAdapter(getActivity(),
                2130903215, new ArrayList<>(Arrays.asList(mDataPlan_data)),
                mCurrentUsage, mActualPlanSize);

        mListView.setAdapter(mAdapter);
        Helper.getListViewSize(mListView);

        mListView.setOnItemClickListener(this);

        mNextButton = (Button) v.findViewById(R.id.nextQuotaButton);
        // Stays disabled until onItemClick picks a plan whose size is at least the current usage.
        mNextButton.setEnabled(false);

        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                final Resources r = getResources();
                // Checks the selection and usage again, so a click without a fitting plan does
                // nothing.
                if (selectedDataPlan != null && mCurrentUsage <= selectedDataPlan.size) {
                    CustomAlertDialog alertDialog = new CustomAlertDialog(getActivity());
                    alertDialog.setTitle(r.getString(2131297003));

                    // When the truncated value is 25, the message variant is used in which the
                    // text between "##" tokens gets a coloured span; otherwise the plain message
                    // is used.
                    UnitValuePair quotaToSet = UnitValuePair.truncateSize(Math.round((double) selectedDataPlan.size));
                    quotaToSet.setForceNoDecimals(true);

                    CharSequence m;
                    if (quotaToSet.getValue() == 25) {
                        String message = r.getString(
                                2131297014,
                                selectedDataPlan.getQuotaString(),
                                selectedDataPlan.price);
                        m = mSpanTokensHelper.applySpanBetweenTokens(message, "##", new ForegroundColorSpan(getResources().getColor(2131165250)));
                    }
                    else {
                        m = r.getString(2131297004, selectedDataPlan.getQuotaString(),
                                selectedDataPlan.price);
                    }
                    alertDialog.setMessage(m);
                    // The negative button starts the change by sending action 5 with the plan's
                    // featureCode. The positive button only records the cancel and closes the
                    // dialog.
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            r.getString(2131296577),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    HashMap<String, Object> requestParams = new HashMap<String, Object>();
                                    requestParams.put("featureCode", selectedDataPlan.id);

                                    selectedPlanId = selectedDataPlan.id;
                                    // Set before the call so that a failure with error code 37
                                    // forwards action 5 to WifiLogin.
                                    currentNabActions = 5;
                                    showProgressDialog(getString(2131297286));
                                    syncServiceHandler.makeServiceCall(currentNabActions,
                                            requestParams);
                                }
                            }
                            );
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            r.getString(2131296578),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mClientAnalytics.trackAction("UpgradeCancelled", null);
                                    dialog.cancel();
                                }
                            }
                            );

                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setOwnerActivity(getActivity());
                    // For a value of 25 this gives 25 * 1024 = 25600. That number is compared with
                    // the existing feature's quota field to choose the upgradetype label.
                    long newQuota = (long) (quotaToSet.getValue() * 1024);
                    //collect all the required values for the analytics
                    final HashMap<String, String> values = new HashMap<String, String>();
                    // The current quota goes through the same truncation and no-decimals
                    // formatting as quotaToSet, so both analytics values use one format.
                    UnitValuePair currentQuota = UnitValuePair.truncateSize(Math.round(signUpObject.getExistingFeature().quota * 1024.0 * 1024.0));
                    currentQuota.setForceNoDecimals(true);
                    values.put("existingquota", currentQuota.toString());
                    values.put("changedquota", quotaToSet.toString());
                    if (newQuota > signUpObject.getExistingFeature().quota){
                        values.put("upgradetype", "upgrade");
                    }
                    else if (newQuota < signUpObject.getExistingFeature().quota){
                        values.put("upgradetype", "downgrade");
                    }
                    else {
                        values.put("upgradetype", "nochange");
                    }
                    mClientAnalytics.trackAction("UpgradeConfirmationView", values);
                    alertDialog.show();
                }
            }
        }
            );

        // Request the account info with the available features
        currentNabActions = 3;
        // The dialog is dismissed in both the success and failure branches of the callback.
        showProgressDialog(getString(2131297287));
        // Action 3 is sent without parameters.
        syncServiceHandler.makeServiceCall(currentNabActions, null);

        // Removed again in onDestroy.
        mPreferencesEndPoint.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        displayShareEverythingMessage( v );
        return v;
    }

    /**
     * Builds the callback that handles results of both service actions and failures, and stores it
     * in mNabCallBack.
     */
    private void prepareNabCallBack() {
        mNabCallBack = new NabCallback() {

            @Override
            @SuppressLint("NewApi")
            public void onNabCallSuccess(int nabAction, Map<String, Object> data) {

                // Results can arrive after the fragment is detached; they are then ignored.
                if (getActivity() == null) {
                    return;
                }

                // Dismissed before the switch, so it closes for any action, including ones the
                // switch does not handle.
                mDialogFactory.dismissDialog(getActivity(), progressDialog);

                switch (nabAction) {

                    // account info
                    case 3:

                        // Null or empty data leaves the list, the stored object and the plan size
                        // unchanged.
                        if (data != null && data.size() > 0) {
                            ArrayList<Feature> featuresList = new ArrayList<Feature>();
                         // Check if the data dictionary contains features set
                            if (data.containsKey("available_feature_codes")) {
                                // Iterating each feature to create a feature object and adding it to the features list
                                for (Map.Entry<String, Vector> entry : ((Hashtable<String, Vector>) data
                                    .get("available_feature_codes"))
                                        .entrySet()) {
                                    // Each entry's key is the feature code. Its Vector holds
                                    // strings by position: index 1, index 2 parsed as an int (a
                                    // non-numeric string throws NumberFormatException), indexes 3
                                    // and 4, and index 0 parsed as a boolean.
                                    Feature feature = new Feature(
                                        (String) entry.getValue().get(1),
                                        entry.getKey(),
                                        Integer.valueOf((String)entry.getValue().get(2)).intValue(),
                                        (String) entry.getValue().get(3),
                                        (String) entry.getValue().get(4),
                                        Boolean.parseBoolean((String) entry.getValue().get(0)));
                                    featuresList.add(feature);
                                }
                            }

                            // Stays null when the key is absent, and is stored as featureCode in
                            // that case too.
                            String existingFeatureCode = null;
                            if (data.containsKey("existing_feature_code")) {
                                existingFeatureCode = (String) data
                                        .get("existing_feature_code");
                            }

                            // Updating the user's sign up object.
                            ComplexPreferences ch_prefs = ComplexPreferences.getComplexPreferences(getActivity()
                                    .getApplicationContext(), "ch_prefs", 0);

                            SignUpObject signUp_Object = ch_prefs.getObject("sign_up_object_13_5",
                                    SignUpObject.class);

                            // The email goes both into the sign-up object and into the
                            // "email.address" settings row.
                            if (data.containsKey("email")) {
                                signUp_Object.email = (String) data.get("email");
                                ContentValues values = new ContentValues();
                                values.put("name", "email.address");
                                values.put("value", signUp_Object.email);
                                Settings$SettingsTable.updateSettingByName(
                                        getActivity().getContentResolver(),
                                        "email.address", values);
                            }

                            signUp_Object.features = featuresList;
                            signUp_Object.featureCode = existingFeatureCode;
                            // Persisted before the field is replaced, so later reads of
                            // "ch_prefs", such as in updatePlan, start from the refreshed
                            // features.
                            ch_prefs.putObject("sign_up_object_13_5", signUp_Object);
                            ch_prefs.commit();

                            signUpObject = signUp_Object;
                            List<Feature> features = signUpObject.getSortedFeatures();
                            /*
                             * Remove the user existing plan from the list
                             */
                            mDataPlan_data = new DataPlan[features.size() - 1];
                            // Same construction as in onCreateView: reverse order, the existing
                            // plan skipped, sizes converted to bytes.
                            int listSize = features.size();
                            int i = 0;
                            while (--listSize >= 0) {
                                Feature feature = features.get(listSize);
                                // The plans are taken in reverse sorted order.
                                // We skip the existing user plan, so the counter is not increased
                                if (!signUpObject.getExistingFeature().featureCode.equals(feature.featureCode)) {
                                    mDataPlan_data[i] = new DataPlan(
                                            feature.featureCode,
                                            feature.name,
                                            feature.charge,
                                            feature.quota * 1024L * 1024L, // bytesize
                                            false,
                                            signUpObject.getExistingFeature().featureCode.equals(feature.featureCode),
                                            feature.chargeFrequency);
                                    i++;
                                }
                            }

                            // The adapter holds its own list, so it is cleared and refilled.
                            // addAll is used from API 11 on, and plans are added one by one before
                            // that.
                            mAdapter.clear();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                mAdapter.addAll(mDataPlan_data);
                            } else {
                                for (DataPlan dp : mDataPlan_data) {
                                    mAdapter.add(dp);
                                }
                            }
                            // Recomputed because the refreshed data may name a different existing
                            // feature.
                            mActualPlanSize = signUpObject.getExistingFeature().quota * 1024L * 1024L;// bytesize
                            updateDisplayQuota();

                            mAdapter.setActualPlanSize(signUpObject.getExistingFeature().quota * 1024L * 1024L);

                            mAdapter.notifyDataSetChanged();

                        }
                        break;
                    // feature update
                    case 5:
                        int toastMsgId;

                        // Compares against the old plan size before updatePlan overwrites
                        // mActualPlanSize with the selected size; in the reverse order both sides
                        // would be equal.
                        if (mActualPlanSize < selectedDataPlan.size) {
                            toastMsgId = 2131297288;
                        } else {
                            toastMsgId = 2131297289;
                        }

                        updatePlan();

                        // The event is only emitted when the boolean resource is true.
                        if (getResources().getBoolean(2131427385)) {
                            mAppenrich.emitAppEvent("UPGRADE");
                        }

                        mToastFactory.makeToastFromResId(toastMsgId, Toast.LENGTH_SHORT).show();
                        //send upgrade completed to analytics
                        final HashMap<String, String> analyticsInfo = new HashMap<String, String>();
                        analyticsInfo.put("upgraderesult", "succeeded");
                        mClientAnalytics.trackAction("UpgradeCompleted", analyticsInfo);
                        // A successful change closes the host activity.
                        getActivity().finish();

                        break;
                }

            }

            @Override
            public void onNabCallFail(final NabException ex) {

                if (getActivity() == null) {
                    return;
                }

                // Credentials must be updated before the call can be repeated
                if (ex.getErrorCode() == 37) {
                    // WifiLogin gets the pending action under "service_call" and returns it in its
                    // result, which onActivityResult uses to resend the call.
                    mDialogFactory.dismissDialog(getActivity(), progressDialog);
                    Intent credUpdateIntent = new Intent(getActivity(), WifiLogin.class);
                    credUpdateIntent.putExtra(
                            "service_call",
                            currentNabActions);
                    startActivityForResult(credUpdateIntent, REQUEST_CREDENTIALS);

                } else {
                    // Only error code 4545 is reported to analytics as a failed upgrade; every
                    // other code just shows the error dialog.
                    if (ex.getErrorCode() == 4545) {
                        //send upgrade completed to analytics
                        final HashMap<String, String> analyticsInfo = new HashMap<String, String>();
                        analyticsInfo.put("upgraderesult", "failed");
                        mClientAnalytics.trackAction("UpgradeCompleted", analyticsInfo);
                    }
                    mDialogFactory.dismissDialog(getActivity(), progressDialog);
                    // Posted with runOnUiThread so the error dialog is shown on the main thread,
                    // whichever thread delivered the failure.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorDisplayer = mErrorDisplayFactory.newErrorDisplayer(getActivity());
                            errorDisplayer.showErrorDialog(ex);
                        }
                    });

                }
            }
        };
    }

    /**
     * Shows one of two preset text views when the truncated existing quota value is 5 or 25; for
     * any other value nothing changes.
     */
    private void displayShareEverythingMessage( View v ) {
        UnitValuePair quotaToSet = UnitValuePair.truncateSize(Math.round(signUpObject.getExistingFeature().quota * 1024.0 * 1024.0));
        TextView shareEverythingTextView = null;
        if (quotaToSet.getValue() == 5) {
            shareEverythingTextView = (TextView) v.findViewById(R.id.share_everything_text_5);
        } else if (quotaToSet.getValue() == 25) {
            shareEverythingTextView = (TextView) v.findViewById(R.id.share_everything_text_25);
        }
        if ( shareEverythingTextView != null ) {
            shareEverythingTextView.setText(getString(2131297013));
            shareEverythingTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration made in onCreateView.
        mPreferencesEndPoint.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CREDENTIALS && resultCode == Activity.RESULT_OK) {
            // Defaults to 0 when the extra is missing. Only action 5 gets a parameter map, with
            // the kept plan id; any other action is sent with null.
            int serviceCall = data.getIntExtra("service_call", 0);

            HashMap<String, Object> requestParams = null;
            switch (serviceCall) {
                case 5:
                    requestParams = new HashMap<String, Object>();
                    requestParams.put("featureCode", selectedPlanId);
                    break;
            }
            syncServiceHandler.makeServiceCall(serviceCall, requestParams);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int clickedPosition, long id) {
        // Converts a list row to an array index. With one header, tapping row 1 selects
        // mDataPlan_data[0].
        int position = clickedPosition - mListView.getHeaderViewsCount();
        selectedDataPlan = mDataPlan_data[position];
        // Clears every flag first, so at most one plan is marked as selected.
        for (DataPlan dp : mDataPlan_data) {
            dp.selected = false;
        }

        selectedDataPlan.selected = true;

        mAdapter.notifyDataSetChanged();

        // A plan exactly equal to the usage is accepted, matching the <= check in the next
        // button's handler.
        if (mCurrentUsage > selectedDataPlan.size) {
            mNextButton.setEnabled(false);
        } else {
            mNextButton.setEnabled(true);
        }
    }

    /**
     * Copies the "onlineStorageUsed" preference into the stored sign-up object and into
     * mCurrentUsage. The default -1 means the key is absent, and then nothing changes.
     */
    private void updateUsage() {
        long newUsage = mPreferencesEndPoint.getLong("onlineStorageUsed", -1L);
        if (newUsage != -1) {
            ComplexPreferences ch_prefs = ComplexPreferences.getComplexPreferences(getActivity()
                    .getApplicationContext(), "ch_prefs", 0);
            signUpObject = ch_prefs.getObject("sign_up_object_13_5",
                    SignUpObject.class);

            // The field is replaced by the stored copy before this check, so a missing object
            // leaves signUpObject null.
            if (signUpObject != null) {
                signUpObject.sizeSelected = newUsage;
                ch_prefs.putObject("sign_up_object_13_5", signUpObject);
                ch_prefs.commit();
            }
            mCurrentUsage = newUsage;
        }
    }

    /**
     * Formats the quota and usage text, computes the percentage and sets the progress bar, all
     * from signUpObject and mActualPlanSize.
     */
    final void updateDisplayQuota() {
        Feature exFeat = signUpObject.getExistingFeature();
        UnitValuePair usage = UnitValuePair.truncateSize((Math.round((double) signUpObject.sizeSelected)));
        UnitValuePair quota = UnitValuePair.truncateSize(Math.round(exFeat.quota * 1024.0 * 1024.0));

        // Usage above the quota is clamped to the quota and persisted. With a quota of 2048, a
        // usage of 3,000,000,000 bytes becomes 2,147,483,648.
        if (Math.round((double) signUpObject.sizeSelected) > Math.round(exFeat.quota * 1024.0 * 1024.0)) {
            signUpObject.sizeSelected = exFeat.quota * 1024L * 1024L;

            ComplexPreferences ch_prefs = ComplexPreferences.getComplexPreferences(getActivity(),
                    "ch_prefs", 0);

            ch_prefs.putObject("sign_up_object_13_5", signUpObject);
            ch_prefs.commit();
            usage = UnitValuePair.truncateSize((Math.round((double) signUpObject.sizeSelected)));
        }

        quota.setForceNoDecimals(true);
        // Usage keeps decimals only when its unit is gigabytes; the quota never shows decimals.
        if (!usage.getUnit().equals(ByteUnit.GIGA_BYTES)) {
            usage.setForceNoDecimals(true);
        }
        usage.setForceNoBytesOrKBytes(true);

        // A charge above zero adds price text, picked by whether chargeFrequency equals "ANNUAL".
        // A zero charge uses the quota-only string.
        if (Double.parseDouble(exFeat.charge) > 0d) {

            String planCharge = exFeat.chargeFrequency.equals("ANNUAL")
                    ? getString(2131297011, exFeat.charge)
                    : getString(2131297010, exFeat.charge);

            mCurrentQuotaView.setText(getResources().getString(
                    2131297008, quota.toString(), planCharge));
        } else {
            mCurrentQuotaView.setText(getResources().getString(2131297009,
                    quota.toString()));
        }

        // Stays 0 when either value is 0, and is capped at 100. For 1.5 GB used of 5 GB, 100 * 1.5
        // / 5 gives 30.
        long percentage = 0;
        if (usage.getValue() > 0 && quota.getValue() > 0) {
            percentage = Math.round(100d * usage.getByte()
                    / quota.getByte());

            if (percentage > 100) {
                percentage = 100;
            }
        }

        String usageString = getResources().getString(2131296988,
                usage.toString(),
                quota.toString(),
                String.valueOf(percentage) + "%");
        mCurrentUsageView.setText(usageString);

        // Both are divided by 1024 so they fit in an int: 5,368,709,120 bytes becomes 5,242,880.
        // The bar maximum comes from mActualPlanSize, while its progress comes from sizeSelected.
        mQuotaBar.setMax((int) (mActualPlanSize / 1024));
        mQuotaBar.setProgress((int) (signUpObject.sizeSelected / 1024));

    }

    /**
     * Applies a successful action 5 locally: stores the new feature code, moves the current flag
     * to the chosen plan, and refreshes the quota display and the adapter.
     */
    final void updatePlan() {
        signUpObject.featureCode = selectedDataPlan.id;

        ComplexPreferences ch_prefs = ComplexPreferences.getComplexPreferences(getActivity()
                .getApplicationContext(), "ch_prefs", 0);

        ch_prefs.putObject("sign_up_object_13_5", signUpObject);
        ch_prefs.commit();

        for (DataPlan dp : mDataPlan_data) {
            // Compared by reference, so only the very object held in selectedDataPlan is marked
            // current.
            if (selectedDataPlan == dp) {
                dp.current = true;
                dp.selected = false;
            } else {
                dp.current = false;
            }
        }

        // Must be set before updateDisplayQuota, which uses it for the bar maximum.
        mActualPlanSize = selectedDataPlan.size;// bytesize

        updateDisplayQuota();

         storeActualPlanToPreferences(mActualPlanSize);

        mAdapter.setActualPlanSize(mActualPlanSize);
        mAdapter.notifyDataSetChanged();

    }

    /**
     * Saves the plan size under "onlineStorageAll". When a previously stored size differs,
     * "remind_me_later_time_stamp" is removed first; a missing key, read as -1, skips that
     * removal.
     */
    private void storeActualPlanToPreferences(long actualPlanSize) {
        if (mPreferencesEndPoint != null) {
            final long oldActualPlanSize = mPreferencesEndPoint.getLong("onlineStorageAll", -1L);
            if (oldActualPlanSize != -1) {
                if (actualPlanSize != oldActualPlanSize) {
                    mLog.debug(LOG_TAG, "storage changed, prev: %d, now: %d, remove remind me later value",
                            oldActualPlanSize, actualPlanSize);
                    mPreferencesEndPoint.remove("remind_me_later_time_stamp");
                }
            }
            mPreferencesEndPoint.putLong("onlineStorageAll", actualPlanSize);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves what onCreateView reads back on restore; the selection may be null.
        outState.putParcelableArray(DATA_PARCEL_KEY, mDataPlan_data);
        outState.putLong(SIZE_PARCEL_KEY, mActualPlanSize);
        outState.putLong(USAGE_PARCEL_KEY, mCurrentUsage);
        outState.putParcelable(SELETED_PLAN_PARCEL_KEY, selectedDataPlan);

    }

    /**
     * Builds a new non-cancelable spinner each call and overwrites the field, so the callback
     * dismisses the latest dialog.
     */
    void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setOwnerActivity(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (getActivity() != null) {
            // Only a change to the usage key triggers an update. updateUsage runs on the calling
            // thread, while the view update is posted to the UI thread.
            if ("onlineStorageUsed".equals(key)) {
                updateUsage();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDisplayQuota();
                    }
                });
            }
        }
    }
}
