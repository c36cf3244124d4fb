/*
 * Lets the user pick which data classes to back up during sign-up, and shows each class's
 * estimated size and upload time against the plan's quota. A loader builds the DataClass array
 * behind the list. Until a size map appears in the "ch_prefs" preferences, the footer shows a
 * scanning state; a preference-change callback then swaps in the completed footer. Checkbox
 * changes update the shared selection flags and the selected-size total, which the details panel,
 * the time link and the next-button quota check all read. The next button writes each class's
 * selection to the settings provider, then either offers an upgrade when the selection exceeds the
 * quota or launches the next sign-up step.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.android.sync.provider.Settings$SettingsTable;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.atp.NabAtpHelper;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.SncConfigDownloadCallBack;
import com.bridato.syncdrive.android.model.nab.Util.DBMappingXmlParser;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.Util.SncConfigTask;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.Feature;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.SpanTokensHelper;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails.MessageType;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractBaseFragment;
import com.bridato.syncdrive.android.ui.nab.AddAccountActivity;
import com.bridato.syncdrive.android.ui.nab.NabBaseActivity;
import com.bridato.syncdrive.android.ui.nab.SignUpFlowStepDataClasses;
import com.bridato.syncdrive.android.ui.nab.adapters.SignUpFlowSelectDataClassesAdapter;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.model.nab.Util.ComplexPreferences;
import com.bridato.syncdrive.android.ui.nab.util.DataClassesLoader;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayFactory;
import com.bridato.syncdrive.android.ui.nab.util.ErrorDisplayer;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.nab.util.UnitValuePair;
import com.bridato.syncdrive.android.ui.util.BaInstalledHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;

/**
 * Implements the listener and loader interfaces itself, so the adapter, the footer buttons, the
 * list and the preference store all call back into this one instance, which holds the shared
 * selection state.
 */
public class SignUpFlowSelectDataClassesFragment extends AbstractBaseFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        LoaderManager.LoaderCallbacks<DataClass[]>, View.OnClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, Constants {

    /**
     * Keys under which onSaveInstanceState stores the data-class array and the selected-size
     * total.
     */
    private static final String DATA_PARCEL_KEY = "data";
    private static final String SIZE_PARCEL_KEY = "size";

    /**
     * Request code for AddAccountActivity; onActivityResult continues provisioning only when
     * RESULT_OK comes back with this code.
     */
    private final int REQUEST_CODE = 9;

    /**
     * Types whose time estimate is based on item count instead of size; getTotalEstimatedTime
     * treats any type not in this list as media.
     */
    private static final ArrayList<String> NON_MEDIA_DATACLASSES = new ArrayList<String>(Arrays.asList(
            "contacts.sync", "google.contacts.sync",
            "messages.sync", "calllogs.sync"));

    @Inject
    DBMappingXmlParser dbMappingXmlParser;

    @Inject
    BaInstalledHelper mBaInstalledHelper;

    /**
     * Built by prepareCallBack and handed to the sync service handler factory, so it must exist
     * before newNabSyncServiceHandler is called.
     */
    private NabCallback mNabCallBack;

    /**
     * Footer container whose single child is swapped between the scanning, completed and next-only
     * layouts.
     */
    private FrameLayout mBottom;

    /**
     * Time label of the current footer; it is null while the scanning footer is shown, which turns
     * updateTimeViewLink into a no-op.
     */
    private TextView mTimeView;

    /**
     * Top margin given to the list in onCreateView and again in hideDetails.
     */
    private final int TOP_MARGIN = 20;

    /**
     * Sum of maxSize over the selected classes. It is always recounted from scratch rather than
     * adjusted step by step, and handleNextButton, updateDetailsInfo and the upgrade dialogs read
     * it.
     */
    private int mTotalMediaSizeSelected = 0;

    private ListView mList;

    private View mTop, mDetails;

    /**
     * Set by onLoadFinished and on each size_map change; the same array is handed to the adapter.
     */
    private DataClass[] mDataClasses_data;

    /**
     * Read from the "size_map" preference; null or empty means the size scan has not finished.
     */
    private HashMap<String, Double> sizeMap;

    /**
     * Detail flag passed to each new adapter; it is never changed here, because detail mode is
     * toggled on the adapter's showDetail instead.
     */
    private boolean mShowDetail = false;

    private NabSyncServiceHandler syncServiceHandler = null;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    SignUpObject signUpObject;

    @Inject
    NabUtil mNabUtil;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    WifiStatusProvider mWifiStatusProvider;

    @Inject
    protected NabUiUtils mNabUiUtils;

    @Inject
    SpanTokensHelper mSpanTokensHelper;

    ErrorDisplayer errorDisplayer;

    @Inject
    ErrorDisplayFactory mErrorDisplayerFactory;

    @Inject
    AtpHelper mAtpHelper;

    private View stepImage = null;

    /**
     * Google accounts from NabUtil, read again each time launchActivityBasedOnDataClassType runs.
     */
    List<String> emailAdressList = null;

    /**
     * Rebuilt in onLoadFinished; the adapter created in onCreateView holds an empty array until
     * the loader delivers.
     */
    private SignUpFlowSelectDataClassesAdapter mAdapter;

    public SignUpFlowSelectDataClassesFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so size_map writes made while this
        // fragment exists reach onSharedPreferenceChanged.
        getActivity().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
        // Reads any size map already stored, so a scan that finished before this fragment was
        // created skips the scanning footer.
        sizeMap = ComplexPreferences.getComplexPreferences(getActivity().getApplicationContext(),
                "ch_prefs", Context.MODE_PRIVATE)
                .getObject("size_map", HashMap.class);

        View v = inflater.inflate(R.layout.signup_data_list, null);
        mList = (ListView) v.findViewById(android.R.id.list);

        // A height of 0 with weight 50 lets the list share vertical space by weight; hideDetails
        // restores exactly these values.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 50);
        params.setMargins(0, TOP_MARGIN, 0, 0);
        mList.setLayoutParams(params);

        stepImage = v.findViewById(R.id.signup_step_indicator);
        mBottom = (FrameLayout) v.findViewById(R.id.list_foot);
        mTop = v.findViewById(R.id.container_signup_setup_select_notes);
        mDetails = v.findViewById(R.id.layout_details);
        Bundle args = getArguments();

        // The sign-up object must be present in the arguments. An empty lcid enables the completed
        // footer and the quota check; any other value offers only the next button.
        signUpObject = args.getParcelable("sign_up_object_13_5");

        //create new list adapter with empty data
        mAdapter = new SignUpFlowSelectDataClassesAdapter(getActivity(), R.layout.signup_data_list_item,
                new DataClass[]{}, this, mShowDetail, isWifiConnected(),
                TextUtils.isEmpty(signUpObject.lcid));
        //initialize background load data

        getLoaderManager().initLoader(0, null, this);

        // Without sizes, the scanning footer replaces the next button; onSharedPreferenceChanged
        // or onLoadFinished install the real footer later.
        if (sizeMap == null || sizeMap.size() == 0) {
            // show message scanning is in progress - do not allow next or select check boxes
            showBottomBarScanning();
        }

        // The callback must be built first, because the factory receives mNabCallBack as it stands
        // at this moment.
        prepareCallBack();
        syncServiceHandler = mNabSyncServiceHandlerFactory.newNabSyncServiceHandler(mNabCallBack);

        if (mAuthenticationStorage.isAuthEnabled()) {
            mNabUiUtils.showDvAccountDisableDialog(getActivity());
        }

        return v;
    }

    private void prepareCallBack() {
        // Receives the results of sync service calls; both branches ignore a result that arrives
        // after the fragment has lost its activity.
        mNabCallBack = new NabCallback() {

            @Override
            public void onNabCallSuccess(int callbackReason, Map<String, Object> auxObjectsMap) {
                if (getActivity() != null) {
                    switch (callbackReason) {

                        // A successful account creation opens AddAccountActivity for a result,
                        // which onActivityResult matches with REQUEST_CODE.
                        case NabActions.CREATE_ACCOUNT:
                            Intent addAccountActivity = new Intent(
                                    getActivity().getApplicationContext(),
                                    AddAccountActivity.class);
                            startActivityForResult(addAccountActivity, REQUEST_CODE);
                            break;
                        default:
                            break;
                    }
                }
            }

            @Override
            public void onNabCallFail(final NabException e) {
                if (getActivity() != null) {
                    switch (e.getErrorCode()) {
                        // duplicate account error
                        case 4602:
                            // Shows an error dialog that carries the current plan's quota as text.
                            handleDuplicateSPGError(e);
                            break;
                        default:
                            // Other errors dismiss the step activity's progress dialog on the UI
                            // thread and then show the error; the cast requires the host activity
                            // to be a SignUpFlowStepDataClasses.
                            errorDisplayer = mErrorDisplayerFactory.newErrorDisplayer(getActivity());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((SignUpFlowStepDataClasses) getActivity())
                                        .dismissProgressDialog();
                                errorDisplayer.showErrorDialog(e);
                            }
                        });
                        break;
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreateView, so no further size_map changes reach this
        // fragment.
        getActivity().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArray(DATA_PARCEL_KEY, mDataClasses_data);
        outState.putInt(SIZE_PARCEL_KEY, mTotalMediaSizeSelected);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Preference callbacks can arrive after detach, so the whole update is skipped when there
        // is no activity.
        if (getActivity() != null) {
            // Only the size map key matters; other ch_prefs writes, including the sign-up object
            // saved by updateSignupObjAndFinish, are ignored.
            if ("size_map".equals(key)) {
                sizeMap = ComplexPreferences.getComplexPreferences(getActivity().getApplicationContext(),
                        "ch_prefs", Context.MODE_PRIVATE)
                        .getObject("size_map", HashMap.class);

                if (mAdapter != null) {
                    // Replaces both this fragment's array and the adapter's with a newly built one
                    // that reflects the new sizes, keeping the two pointing at the same array.
                    mDataClasses_data = DataClass.getDataClasses(getActivity(), mApiConfigManager, mNabUtil,
                            mBaInstalledHelper, mBaseActivityUtils, mAuthenticationStorage);
                    mAdapter.data = mDataClasses_data;
                }

                // Footer changes touch views, so they are posted to the UI thread whichever thread
                // wrote the preference.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same lcid branching as in onLoadFinished: an empty lcid gets the full
                        // footer, any other value the next-only footer.
                        if (TextUtils.isEmpty(signUpObject.lcid)) {
                            showBottomBarScanCompleted();
                        } else {
                            showOnlyNextUI();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the row's checkbox and copies the new state into the array entry at the same
        // position, which relies on list positions matching array indexes.
        CheckBox cb = (CheckBox) view.findViewById(R.id.selected);
        cb.toggle();
        mDataClasses_data[position].selected = cb.isChecked();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox is tagged with its DataClass; its flag is set first so that the recount
        // below includes it.
        DataClass model = (DataClass) buttonView.getTag();
        model.selected = isChecked;

        // Recounts over the whole array; for example, two selected classes with maxSize 300 and
        // 120 give 420.
        mTotalMediaSizeSelected = 0;
        for (DataClass dataClass : mDataClasses_data) {
            if (dataClass.selected) {
                mTotalMediaSizeSelected += dataClass.maxSize;
            }
        }

        /* If the contact dataclass is unselected then unselect the google contacts dataclass also if
         * if google contacts dataclass is present.
         */
        if ("contacts.sync".equals(model.type) && !isChecked) {
            for (DataClass dataClass : mDataClasses_data) {
                if ("google.contacts.sync".equals(dataClass.type)) {
                    dataClass.selected = false;
                }
            }
        }

        // Redraws the rows, so a Google contacts entry cleared above shows as unchecked.
        mAdapter.notifyDataSetChanged();

        // Both read mTotalMediaSizeSelected and the selection flags, so they must run after the
        // recount.
        updateDetailsInfo();
        updateTimeViewLink();
    }

    public void handleNextButton() {
        // Settings are written before the quota check, so they are stored even when the too-small
        // dialog stops the flow here.
        updateDataClassesSettings();

        // The quota check applies only when lcid is empty; otherwise the flow goes straight on.
        if (TextUtils.isEmpty(signUpObject.lcid)) {
            // Quota and selected total are each scaled by 1024 × 1024 and rounded before
            // truncateSize. With quota 5 and total 8 they start as 5,242,880 and 8,388,608, and
            // the dialog opens when the truncated quota bytes are the smaller value.
            if (UnitValuePair.truncateSize(Math.round(signUpObject.getExistingFeature().quota * 1024.0
                    * 1024)).getByte()
                    < UnitValuePair.truncateSize(Math.round(mTotalMediaSizeSelected * 1024.0 * 1024.0))
                            .getByte()) {

                showCloudTooSmallDialog();

                return;
            }
        }

        launchActivityBasedOnDataClassType();
    }

    /**
     * Linear scan that stops at the first selected contacts.sync entry; an empty array gives
     * false.
     */
    private boolean isContactsDataClassSelected(DataClass[] dataClassArray) {
        boolean isContactsSelected = false;
        for (DataClass data : dataClassArray) {
            if ("contacts.sync".equals(data.type) && data.selected) {
                isContactsSelected = true;
                break;
            }
        }
        return isContactsSelected;
    }

    private void launchActivityBasedOnDataClassType() {
        emailAdressList = mNabUtil.getGoogleAccount();

        // The Google account step is used only when contacts are selected, at least one Google
        // account exists and the config enables Google contacts sync; every other case goes to the
        // email step.
        if (isContactsDataClassSelected(mDataClasses_data)
                && emailAdressList.size() > 0
                && mApiConfigManager.isGoogleContactsSyncEnabled()) {
            mActivityLauncher.launchGoogleAccountActivity(getActivity(), signUpObject);
        } else {
            mActivityLauncher.launchNewSignUpFlowEmailActivity(getActivity(), signUpObject);
        }
    }

    /**
     * Builds the error displayer with the existing plan's quota as a whole-number text, then posts
     * the dialog to the UI thread whichever thread delivered the failure.
     */
    final void handleDuplicateSPGError(final NabException e) {

        UnitValuePair usedSpace = UnitValuePair.truncateSize(Math.round(signUpObject
                .getExistingFeature().quota * 1024.0 * 1024.0));
        usedSpace.setForceNoDecimals(true);

        errorDisplayer = mErrorDisplayerFactory.newErrorDisplayer(getActivity(),
                usedSpace.toString());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorDisplayer.showErrorDialog(e);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a success for REQUEST_CODE continues provisioning. A cancel with any request code
        // finishes the activity with RESULT_OK, and any other combination does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            continueProvisioning();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            ((NabBaseActivity) getActivity()).stopExecution = false;

        }
    }

    /**
     * Returns true when the back press was used to leave detail mode; false means nothing was done
     * here.
     */
    public boolean onBack() {
        boolean handled = false;

        // if in detail view, go back to select data classes page
        if (mAdapter.showDetail) {
            // Restores the full footer before collapsing the details panel, because showDetails
            // had replaced it with the next-only footer.
            showBottomBarScanCompleted();
            hideDetails();
            handled = true;
        }

        return handled;
    }

    private boolean isWifiConnected() {
        return mWifiStatusProvider.isWifiConnected();
    }

    /**
     * Sums minutes over the selected classes. Count-based types use 500 items a minute for call
     * logs, and otherwise 200 on Wi-Fi or 100 without; media uses maxSize over 40 on Wi-Fi or 16
     * without. For example, 450 contacts on Wi-Fi give 2, 300 call logs give 0 raised to 1, and
     * maxSize 100 off Wi-Fi gives 6.
     */
    private int getTotalEstimatedTime() {
        int totalTime = 0;

        if (mDataClasses_data != null) {
            for (DataClass mDataClass : mDataClasses_data) {
                int currentTime = 0;
                if (mDataClass.selected) {
                    if (NON_MEDIA_DATACLASSES.contains(mDataClass.type)) {
                        if (mDataClass.count > 0) {
                            if (mDataClass.type.equals("calllogs.sync")) {
                                currentTime = mDataClass.count / 500;
                            } else {
                                currentTime = mDataClass.count
                                        / ((isWifiConnected()) ? 200
                                                : 100);
                            }

                            // Integer division can round a nonzero count down to 0, so any
                            // non-empty class counts as at least one minute.
                            if (currentTime <= 0 && mDataClass.count > 0) {
                                currentTime = 1;
                            }
                        } else {
                            // A count of zero or less falls back to the class's own time value.
                            currentTime = mDataClass.time;
                        }
                    } else {
                        currentTime = mDataClass.maxSize
                                / ((isWifiConnected()) ? 40
                                        : 16);

                        // Same floor of one minute for media with a positive maxSize below the
                        // divisor, e.g. 10 on Wi-Fi.
                        if (currentTime <= 0 && mDataClass.maxSize > 0) {
                            currentTime = 1;
                        }
                    }
                    totalTime += currentTime;
                }
            }
        }
        return totalTime;
    }

    /**
     * this method is used for showing any new UI updates reflecting scanning complete and displaying
     * scanning complete message
     */
    final void showBottomBarScanCompleted() {
        // Inflates a new footer on each call; mBottom's previous child is removed at the end, so
        // only this one remains.
        View v = ((LayoutInflater)getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.container_signup_select_data_class_items, null);

        // Kept so that updateTimeViewLink, called below, fills this footer's label.
        mTimeView = (TextView) v.findViewById(R.id.signup_setup_time_connection);
        ListView bottomInfo = (ListView) v.findViewById(R.id.container_signup_setup_info_linkage);

        // Swipes on the notes list can open the details view; see SwipeDetector.
        SwipeDetector swipeDetector = new SwipeDetector();

        ArrayAdapter<String> notes = new ArrayAdapter<String>(getActivity(),
                R.layout.signup_data_list_notes, R.id.container_signup_setup_info_linkage_item_text,
                getResources().getStringArray(R.array.container_signup_setup_info_linkage_items));
        bottomInfo.setAdapter(notes);
        bottomInfo.setOnTouchListener(swipeDetector);

        updateTimeViewLink();

        // reset click listener
        v.findViewById(R.id.container_signup_setup_info_linkage_whats_included).setOnClickListener(this);
        v.findViewById(R.id.app_footer_btn_next).setOnClickListener(this);
        // The Wi-Fi login row is made visible only when the config enables it; otherwise it keeps
        // the visibility set in the layout.
        if (mApiConfigManager.isWifiLoginEnabled()) {
            v.findViewById(R.id.container_vzt_setup_wifi_login).setVisibility(View.VISIBLE);
            v.findViewById(R.id.container_vzt_setup_wifi_login_link)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mActivityLauncher.launchVZTWifiLogin(getActivity(), 0);
                        }
                    });
        }
        // Needs the loaded array, so this method may only run after onLoadFinished or a size_map
        // change has set mDataClasses_data.
        mTotalMediaSizeSelected = 0;
        for (DataClass dataClass : mDataClasses_data) {
            if (dataClass.selected) {
                mTotalMediaSizeSelected += dataClass.maxSize;
            }
        }

        if (mAdapter != null) {
            // enable check boxes when scan is complete
            mAdapter.isClickable = true;
            mAdapter.notifyDataSetChanged();
        }
        mBottom.removeAllViews();
        mBottom.addView(v);

        ((NabBaseActivity) getActivity()).setActionBarCustomButton(R.string.signup_026_start_upload,
                this);
    }

    /**
     * this method is used for showing any new UI updates reflecting scanning is in progress
     */
    private void showBottomBarScanning() {
        View v = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.signup_select_data_classes_footer_progress, null);
        // Clearing the label stops updateTimeViewLink from writing into a footer that is no longer
        // shown.
        mTimeView = null;

        if (mBottom != null) {
            mBottom.removeAllViews();
            mBottom.addView(v);
        }
    }

    /**
     * shows the footer with only the next button, hiding its middle section
     */
    final void showOnlyNextUI() {

        // Unlike showBottomBarScanCompleted, wires only the next button; no notes adapter, swipe
        // detector, details link or Wi-Fi login row is set up.
        View v = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.container_signup_select_data_class_items_no_checkall, null);

        mTimeView = (TextView) v.findViewById(R.id.signup_setup_time_connection);
        View middleLayout = v.findViewById(R.id.signup_setup_middle_layout);

        // set click listener
        v.findViewById(R.id.app_footer_btn_next).setOnClickListener(this);

        // hide the middle section
        middleLayout.setVisibility(View.INVISIBLE);

        if (mBottom != null) {
            mBottom.removeAllViews();
            mBottom.addView(v);
        }

        if (mAdapter != null) {
            // enable check boxes
            mAdapter.isClickable = true;
            mAdapter.notifyDataSetChanged();
        }

        ((NabBaseActivity) getActivity()).setActionBarCustomButton(R.string.signup_026_start_upload,
                this);
    }

    /**
     * Switches to detail mode: next-only footer, adapter in detail mode, recounted total, and the
     * details panel shown with the plan quota before sizes and time are refreshed. Reached from
     * the details link, a leftward swipe on the notes, and the adjust and cancel buttons of the
     * upgrade dialogs.
     */
    final void showDetails() {
        //change ui
        showOnlyNextUI();

        //change list
        mAdapter.showDetail = true;
        mAdapter.notifyDataSetChanged();

        //calculace size
        mTotalMediaSizeSelected = 0;
        for (DataClass dataClass : mDataClasses_data) {
            if (dataClass.selected) {
                mTotalMediaSizeSelected += dataClass.maxSize;
            }
        }

        //update weights
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, Float.parseFloat(getResources().getString(
                        R.string.signup_weight_data_class_notes_details_on)));
        // The weights come from string resources parsed as floats, so those strings must hold
        // numbers or parseFloat throws NumberFormatException.
        mTop.setLayoutParams(params);

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Float
                .parseFloat(getResources().getString(
                        R.string.signup_weight_data_class_list_details_on)));
        mList.setLayoutParams(params);

        mDetails.setVisibility(View.VISIBLE);

        //update details info
        TextView totalSize = (TextView) mDetails.findViewById(R.id.signup_label_total_size_quota);
        // Shows the plan quota with both display flags set; the used figure in updateDetailsInfo
        // sets only the first one.
        UnitValuePair available = UnitValuePair.truncateSize(Math.round(signUpObject
                .getExistingFeature().quota * 1024.0 * 1024.0));

        available.setForceNoBytesOrKBytesZero(true);
        available.setForceNoDecimals(true);

        totalSize.setText(available.toString());

        updateDetailsInfo();
    }

    // refreshes the selected size, its color and the estimated time
    private void updateDetailsInfo() {
        // Quota and selected total are scaled the same way as in handleNextButton, so the color
        // here matches whether Next would open the too-small dialog.
        UnitValuePair available = UnitValuePair.truncateSize(Math.round(signUpObject
                .getExistingFeature().quota * 1024.0 * 1024.0));
        TextView used = (TextView) mDetails.findViewById(R.id.signup_label_total_size_used);
        UnitValuePair sizeToSync = UnitValuePair.truncateSize(Math
                .round(mTotalMediaSizeSelected * 1024.0 * 1024.0));

        sizeToSync.setForceNoBytesOrKBytesZero(true);
        used.setText(sizeToSync.toString());

        if (available.getByte() < sizeToSync.getByte()) {
            used.setTextColor(getResources().getColor(R.color.signup_color_device_total_size_text));
        } else {
            used.setTextColor(getResources().getColor(
                    R.color.signup_data_classes_quota_text_used_color));
        }

        TextView time = (TextView) mDetails.findViewById(R.id.signup_label_estimated_time);
        // Passing true asks for the exact time wording, unlike the approximate form used in the
        // footer link.
        time.setText(getTimeSequence(getActivity(), getTotalEstimatedTime(), true));
    }

    /**
     * Reverses showDetails: adapter out of detail mode, top back to weight 25, list to 50 with the
     * top margin, and the details panel gone. The footer is left alone; onBack installs it first.
     */
    private void hideDetails() {
        mAdapter.showDetail = false;
        mAdapter.notifyDataSetChanged();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0,
                25.0F);
        mTop.setLayoutParams(params);

        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0,
                50.0F);
        params.setMargins(0, TOP_MARGIN, 0, 0);
        mList.setLayoutParams(params);

        mDetails.setVisibility(View.GONE);

    }

    /**
     * Rebuilds the footer time text: the part of the approximate time string between ## tokens is
     * colored, underlined and made clickable, and LinkMovementMethod lets that span receive taps.
     * Does nothing while no footer label is set.
     */
    final void updateTimeViewLink() {
        if (mTimeView != null) {
            CharSequence time = SignUpFlowSelectDataClassesFragment
                    .getTimeSequence(
                            getActivity(),
                            getTotalEstimatedTime(),
                            false);
            CharSequence text = mSpanTokensHelper.applySpanBetweenTokens(time,"##", new ForegroundColorSpan(getResources().getColor(R.color.signup_color_consumer_links_text)),
                    new UnderlineSpan(), new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            showEstimatedCalculatedTimeDialog();
                            // Rendering again after the dialog recomputes the estimate, including
                            // the current Wi-Fi state.
                            updateTimeViewLink();
                        }
                    });
            mTimeView.setText(text);
            mTimeView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    final void showEstimatedCalculatedTimeDialog() {
        // The 16 and 40 passed into the message are the same per-minute divisors used for media in
        // getTotalEstimatedTime.
        mNabUiUtils.showAlertDialog(
                getActivity(),
                MessageType.INFORMATION,
                getString(R.string.signup_046_estimated_calculation_dialog_title),
                getString(R.string.signup_046_estimated_calculation_dialog_message,
                        16,
                        40), null, null, getString(R.string.okay),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Offers the next plan that fits the selected total, quoting the existing and next quotas, the
     * charge, and month or year; any frequency other than MONTHLY, in any case, reads as year. The
     * upgrade button leads to confirmation and the other button to the details view.
     */
    private void showCloudTooSmallDialog() {
        Feature mFeature = signUpObject.getNextAvailableFeature(mTotalMediaSizeSelected);
        UnitValuePair nextQuota = getNextQuota(mFeature);

        String message = getString(R.string.signup_044_cloud_too_small,
                getNextQuota(signUpObject.getExistingFeature()).toString(), nextQuota.toString(),
                mFeature.charge,
                mFeature.chargeFrequency.equalsIgnoreCase("MONTHLY") ? getString(R.string.month)
                        : getString(R.string.year));

        CharSequence chargeText = mSpanTokensHelper.applySpanBetweenTokens(message,"##",new ForegroundColorSpan(getResources().getColor(
                R.color.signup_044_cloud_to_small_dialog_text)));

        mNabUiUtils.showAlertDialog(getActivity(), MessageType.INFORMATION,
                getString(R.string.signup_044_cloud_too_small_title),
                chargeText.toString(),
                getString(R.string.yes_upgrade), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // upgrade
                        showConfirmUpgradeDialog();
                        dialog.dismiss();
                    }
                }, getString(R.string.adjust_selected_data), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showDetails
                        showDetails();
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Confirming sets the new feature code on the sign-up object, writes the settings again and,
     * unless post-upgrade navigation is disabled, moves to the Google account or email step. Here
     * that choice depends only on config, not on contacts being selected or accounts existing.
     * Cancelling returns to the details view.
     */
    final void showConfirmUpgradeDialog() {
        final Feature mFeature = signUpObject
                .getNextAvailableFeature(mTotalMediaSizeSelected);

        String message = getString(R.string.signup_045_confirm_upgrade,
                getNextQuota(mFeature).toString(), mFeature.charge,
                mFeature.chargeFrequency.equalsIgnoreCase("MONTHLY") ? getString(R.string.month)
                        : getString(R.string.year));

        CharSequence chargeText = mSpanTokensHelper.applySpanBetweenTokens(message, "##",new ForegroundColorSpan(getResources().getColor(
                R.color.signup_044_cloud_to_small_dialog_text)));

        mNabUiUtils.showAlertDialog(getActivity(), MessageType.INFORMATION,
                getString(R.string.upgrade_plan_title),
                chargeText.toString(),
                getString(R.string.signup_049_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showDetails
                        showDetails();
                        dialog.dismiss();
                    }
                },
                getString(R.string.signup_048_confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // upgrade
                        signUpObject.featureCode = mFeature.featureCode;
                        updateDataClassesSettings();
                        dialog.dismiss();
                        if (!mApiConfigManager.isPostUpgradeNavigationDisabled()) {
                            if (mApiConfigManager.isGoogleContactsSyncEnabled()
                                    && !mApiConfigManager.isGoogleAccountStepDisabled()) {
                                mActivityLauncher.launchGoogleAccountActivity(getActivity(),
                                        signUpObject);
                            } else {
                                mActivityLauncher.launchNewSignUpFlowEmailActivity(getActivity(),
                                        signUpObject);
                            }
                        }
                    }
                });
    }

    /**
     * With a NabAtpHelper, the SNC config is downloaded first and its callback decides what
     * happens next; any other helper saves and finishes at once.
     */
    private void continueProvisioning() {
        if (mAtpHelper instanceof NabAtpHelper) {
            (new SncConfigTask(mLog, mAtpHelper, getActivity().getApplicationContext(),
                    new SncConfigDownloadCallBack() {
                        @Override
                        public void sncConfigDownloadSuccess(Exception exception){
                            handleSncConfigDownloadSuccess(exception);
                       }
                    }
                    )).execute();
        } else {
            updateSignupObjAndFinish();
        }
    }

    /**
     * Null means the download succeeded and leads to saving and finishing; otherwise a failure
     * dialog is shown and the activity stays open.
     */
    final void handleSncConfigDownloadSuccess(Exception sncConfigException) {
        if (sncConfigException == null) {
            updateSignupObjAndFinish();
        } else {
            mErrorDisplayerFactory.newErrorDisplayer(getActivity())
                    .showSncConfigDownloadFailureDialog(null);
        }
    }

    /**
     * Stores the sign-up object in ch_prefs and commits it before finishing with RESULT_OK, so the
     * value is already written when the calling screen resumes.
     */
    private void updateSignupObjAndFinish() {
        ComplexPreferences mComplex = ComplexPreferences.getComplexPreferences(
                getActivity().getApplicationContext(), "ch_prefs",
                Context.MODE_PRIVATE);
        mComplex.putObject("sign_up_object_13_5", signUpObject);
        mComplex.commit();

        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Writes one row per data class by name, with value 1 or 0; for photos.sync it also writes the
     * instant upload value, storing negatives as 0 (-1 becomes 0, 2 stays 2). Requires the loaded
     * array.
     */
    final void updateDataClassesSettings() {
        ContentResolver cr = getActivity().getContentResolver();
        ContentValues cv;

        for (DataClass mDataClass : mDataClasses_data) {

            cv = new ContentValues();
            cv.put("name", mDataClass.type);
            cv.put("value", mDataClass.selected ? 1
                    : 0);
            Settings$SettingsTable.updateSettingByName(cr, mDataClass.type, cv);

            if ("photos.sync".equals(mDataClass.type)) {
                cv = new ContentValues();
                cv.put("name", "instant.photo.upload");
                cv.put("value", (mDataClass.instantUpload
                        >= 0) ? mDataClass.instantUpload : 0);
                Settings$SettingsTable.updateSettingByName(cr, "instant.photo.upload",
                        cv);
            }
        }
    }

    /**
     * Scales a feature's quota by 1024 × 1024 and sets both display flags; used for the dialog
     * quotas, including the existing plan's quota in showCloudTooSmallDialog.
     */
    private UnitValuePair getNextQuota(Feature mNextFeature) {
        UnitValuePair nextQuota = UnitValuePair.truncateSize(Math.round(mNextFeature.quota * 1024.0
                * 1024.0));
        nextQuota.setForceNoBytesOrKBytesZero(true);
        nextQuota.setForceNoDecimals(true);
        return nextQuota;
    }

    /**
     * Splits minutes into hours and remainder: 135 gives 2 and 15, 120 gives 2 and 0, 45 gives 0
     * and 45. Exact mode uses plain format strings, while approximate mode uses plural resources
     * chosen by the counts. With 0 hours only minutes are shown, so a total of 0 still produces a
     * minute string.
     */
    public static CharSequence getTimeSequence(Context context, int totalMinutes,
                                               boolean showTheExactTime) {

        Resources resources = context.getResources();
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;

        if (hours > 0) {
            if (minutes > 0) {
                return showTheExactTime ? resources.getString(R.string.signup_036_time_sentence, hours, minutes) : resources
                        .getString(R.string.signup_036_time_approximately,
                                resources.getQuantityString(R.plurals.plural_001f, hours, hours),
                                resources.getQuantityString(R.plurals.plural_0020, minutes, minutes));
            }
            return showTheExactTime ? resources.getString(R.string.signup_insta_music_playlist_cancel_confirm_hours, hours)
                    : resources.getQuantityString(R.plurals.plural_001e, hours,
                            hours);
        }

        return showTheExactTime ? resources.getString(R.string.signup_insta_music_playlist_cancel_confirm_minutes,minutes)
                : resources.getQuantityString(R.plurals.plural_001d, minutes, minutes);
    }

    @Override
    public Loader<DataClass[]> onCreateLoader(int id, Bundle args) {
        // Loader id 0 is initialized in onCreateView; this loader builds the DataClass array from
        // the injected helpers.
        return new DataClassesLoader(getActivity(), mApiConfigManager, mBaseActivityUtils, mNabUtil,
                mBaInstalledHelper, dbMappingXmlParser, mAuthenticationStorage);
    }

    @Override
    public void onLoadFinished(Loader<DataClass[]> loader, DataClass[] data) {
        mDataClasses_data = data;
        boolean isNabStatusEmpty = TextUtils.isEmpty(signUpObject.lcid);
        // A new adapter wraps the loaded array and replaces the empty one from onCreateView.
        mAdapter = new SignUpFlowSelectDataClassesAdapter(getActivity(),
                R.layout.signup_data_list_item,
                mDataClasses_data, this, mShowDetail, isWifiConnected(), isNabStatusEmpty);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        // With no sizes yet, the scanning footer stays until size_map changes.
        if (sizeMap != null && sizeMap.size() > 0) {
            if (isNabStatusEmpty) {
                showBottomBarScanCompleted();
                //recalculace size
                mTotalMediaSizeSelected = 0;
                for (DataClass dataClass : mDataClasses_data) {
                    if (dataClass.selected) {
                        mTotalMediaSizeSelected += dataClass.maxSize;
                    }
                }
            } else {
                showOnlyNextUI();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<DataClass[]> loader) {
        // Only the adapter's reference is cleared; mDataClasses_data keeps the last array.
        mAdapter.data = null;
    }

    @Override
    public void onClick(View v) {
        // The action bar button and the footer next button share the same next handling, the
        // details link opens detail mode, and other ids are ignored.
        switch (v.getId()) {
            case R.id.action_bar_custom_button:
            case R.id.app_footer_btn_next:
                handleNextButton();
                break;
            case R.id.container_signup_setup_info_linkage_whats_included:
                showDetails();
                break;
        }
    }

    /**
     * Touch listener on the notes list that opens the details view when the finger travels more
     * than 200 pixels leftward between down and up.
     */
    public class SwipeDetector implements View.OnTouchListener {

        private float downX, upX;
        private static final int MIN_DISTANCE = 200 /* pixels */;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_DOWN is consumed so that the later ACTION_UP is delivered; other actions
            // return false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    downX = event.getX();
                    return true;
                }

                case MotionEvent.ACTION_UP: {
                    upX = event.getX();
                    // A positive delta means the finger moved left: down at 500 and up at 250
                    // gives 250, which passes the 200 threshold. A rightward swipe does nothing.
                    float deltaX = downX - upX;

                    // swipe horizontal?
                    if (Math.abs(deltaX) > MIN_DISTANCE) {
                        if (deltaX > 0) {
                            showDetails();
                        }
                        //Right to Left
                    }
                    return true;
                }
            }

            return false;
        }
    }
}
