/*
 * Shows a contacts home screen: a single SnapshotView placed in a synced or not-synced container
 * by the "contacts.sync" setting, with a backup status icon and pending line, a last-sync line, an
 * account status line and an optional merge alert. onCreate builds the list query and the one-slot
 * arrays and registers a preference listener and a raw-contacts observer; onCreateView inflates
 * the views, creates the sync service handler and registers the statistics observer; onResume
 * refreshes everything, re-registers that observer and makes service call 3, whose callback
 * updates the status text and may broadcast a logout. Counts and the last sync time come from
 * queryContactStats, which reads the dataclass statistics provider. onResume uses views and the
 * handler made in onCreateView, so it relies on onCreateView having received a non-null container.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavio.android.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.SimpleDb.Treasure;
import com.torsavio.android.sync.provider.Dataclasses$DataclassStatistics;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.Util.ContactsInterface;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.callback.NabCallback;
import com.bridato.syncdrive.android.model.nab.model.SignUpObject;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.PackageNameHelper;
import com.bridato.syncdrive.android.model.util.PackageSignatureHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapter;
import com.bridato.syncdrive.android.ui.gui.activities.BackupContactAction;
import com.bridato.syncdrive.android.ui.gui.activities.ContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView.OnSnapshotViewClickListener;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView.OnSnapshotViewTypeIconClickListener;
import com.bridato.syncdrive.android.ui.nab.model.ContactStats;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Acts as its own preference listener and snapshot click listener. Index 0 of the arrays is the
 * contacts slot.
 */
public class StandAloneSlidesHomeScreenFragment extends AbstractBaseFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, Constants, SnapshotView.OnSnapshotViewClickListener, SnapshotView.OnSnapshotViewTypeIconClickListener {

    static final String TAG = StandAloneSlidesHomeScreenFragment.class.getName();
    /**
     * Passed to setVisibleIconIds of the one snapshot view.
     */
    private static final int[] iconIds = {R.drawable.ic_018d};

    /**
     * Holds the last result of updateBackupStatusIcon, which is 0, 1, 2 or 3; onCreateView hides
     * the pending line when it is 2.
     */
    int backupStatus;
    /**
     * Sentinel for "no sync time known": updateLastSyncText compares lastSyncDate to it with
     * equals to choose the never-synced label.
     */
    private static final Date epochDate = new Date(0L);
    /**
     * Written by queryContactStats from the last cursor row; when the query yields no rows the
     * values from an earlier query stay in place.
     */
    private int pendingCount = 0;
    private int totalCount = 0;
    /**
     * Only moves forward: refreshSnapshots replaces it only with a later date and
     * updateLastSyncText raises it to initialSyncDate.
     */
    private Date lastSyncDate = epochDate;
    /**
     * Loaded from the "initial_sync_key" preference the first time it is non-zero, then kept.
     */
    private Date initialSyncDate = null;
    
    /**
     * Assigned in onCreateView and used by the service callback to store "daystoreactivatedv".
     */
    SharedPreferences chPrefs;

    private LinearLayout notSyncedContainer, syncedContainer;
    private LinearLayout statusContainer;
    private TextView statusText;
    private TextView notSyncedLabel, syncedLabel;

    /**
     * Each array has length one and is created in onCreate, before onCreateView fills
     * snapshotViews[0].
     */
    private ListQueryDto[] listQueries;
    private SnapshotView[] snapshotViews;
    private SlidesViewAdapter[] slidesAdapters;

    /**
     * Null whenever the statistics observer is not registered; releaseContactsObserver and
     * registerContactsObserver keep it that way.
     */
    private StandAloneSlidesHomeScreenFragment$ContactsContentObserver mContactsContentObserver;

    private ImageView backupStatusIcon;
    View pendingStatusLine;
    TextView pendingStatusText;
    ProgressBar pendingProgress;
    private TextView lastSyncText;

    private NabSyncServiceHandler syncServiceHandler;
    /**
     * Lives from onCreate to onDestroy, across pauses, unlike the statistics observer.
     */
    private StandAloneSlidesHomeScreenFragment$ContactCountContentObserver contactCountObserver;
    private NabCallback syncCallback;

    /**
     * Refilled on each registration of the statistics observer.
     */
    List<String> googleAccounts = null;

    @Inject
    protected NabUiUtils mNabUiUtils;
    
    @Inject
    NabUtil mNabUtil;

    @Inject
    NabSyncServiceHandlerFactory mNabSyncServiceHandlerFactory;

    @Inject
    Converter mConverter;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    PreferencesEndPoint mPep;

    @Inject
    PackageNameHelper mPackageNameHelper;

    @Inject
    Provider<PackageSignatureHelper> mPackageSignatureHelperProvider;

    @Inject
    SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;
    
    /**
     * Set true in onCreate and false when the alert is dismissed, so a dismissed alert stays
     * hidden until the fragment is created again.
     */
    boolean mergeAlertContext;
    RelativeLayout mergeAlertLayout;
    private TextView mergeAlertText;
    private ImageView mergeAlertButton;
    
    /**
     * Scratch fields overwritten on each queryContactStats call; after its loops they hold the
     * last entry visited.
     */
    SharedPreferences googleContactsPrefs;
    HashMap<String, Boolean> accountSyncStates;
    String currentAccountName;
    boolean currentAccountEnabled;
    String currentAccount;

    /**
     * Builds one CONTACTS list query sorted by versionCreated descending, allocates the one-slot
     * arrays and starts the two registrations that onDestroy undoes. It calls getActivity(), so
     * the fragment must already be attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLog.debug("StandAloneSlidesHomeScreenFragment", "creating SlidesHomeScreenFragment");

        final SortInfoDto sortInfoDto = new SortInfoDto();
        sortInfoDto.setField("versionCreated");
        sortInfoDto.setSortType("desc");

        // The same SortInfoDto instance is set on every query in the array.
        listQueries = new ListQueryDto[1];
        for (int i = 0; i < listQueries.length; i++) {
            listQueries[i] = new ListQueryDto();
            listQueries[i].setSorting(sortInfoDto);
        }

        listQueries[0].setMode(1);
        listQueries[0].setTypeOfItem("CONTACTS");

        snapshotViews = new SnapshotView[1];
        slidesAdapters = new SlidesViewAdapter[1];

        mPreferencesEndPoint.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        contactCountObserver = new StandAloneSlidesHomeScreenFragment$ContactCountContentObserver();
        // This observer only raises a flag. onResume clears the flag and re-registers the
        // statistics observer, so raw-contact changes made while paused are picked up. The
        // registration is undone in onDestroy.
        getActivity().getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false, contactCountObserver);
        // Lets onResume show the merge alert until the user dismisses it.
        mergeAlertContext = true;
    }

    /**
     * Refreshes the snapshot and last-sync text, re-registers the statistics observer, evaluates
     * the merge alert, re-sorts the snapshot into its container and asks the service for account
     * data.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshSnapshots();
        updateLastSyncText();
        // Re-register on every resume, since onPause always releases the statistics
        // observer.
        registerContactsObserver();
        // Cleared after the refresh above, which already reflects raw-contact changes made while
        // paused.
        contactCountObserver.changed = false;
        // Reads the server alert level from the stored account properties and the client code from
        // "ch_prefs".
        if (mApiConfigManager.isMergeAlertEnabled()) {
            SharedPreferences chPref = getActivity().getSharedPreferences("ch_prefs",  Context.MODE_PRIVATE);
            SharedPreferenceDocumentStore docmanager = Treasure.getDocumentStore(getActivity().getApplicationContext(),
                    null);
            AccountProperties accountProperties = docmanager.getObject("account_properties",
                    AccountProperties.class);
            String mergeStatusMessage  = null;
            int serverStatusCode;
            // serverStatusCode is -1 when there are no account properties or no alert.
            if (accountProperties != null && accountProperties.getAlert() != null) {
                serverStatusCode  = accountProperties.getAlert().getAlertLevel();
            } else {
                serverStatusCode = -1;
            }
            // Defaults to 0. A stored 103 suppresses the whole alert; dismissing a 102 alert
            // stores 102, which does not, so that alert returns when the fragment is created again
            // and the server still reports 102.
            int clientStatusCode = chPref.getInt("client_status_code", 0);
            mLog.debug("StandAloneSlidesHomeScreenFragment",
             				" showMergeAlertNotification clientStatusCode..."+clientStatusCode+
             				"  isMergeAlertContext " +mergeAlertContext +"  serverStatusCode "
                            + serverStatusCode);
             // Only levels 102 and 103 show the layout, each with its own message; other levels
             // leave it as it was.
             if (clientStatusCode != 103 && mergeAlertContext) {
             	if (serverStatusCode == 102) {
                 	mergeAlertLayout.setVisibility(View.VISIBLE);
                     mergeStatusMessage = getResources().getString(
                                    R.string.stand_alone_merge_message);
                 
             	} else if (serverStatusCode == 103) {
                     mergeStatusMessage = getResources().getString(
                                     R.string.icsc1_Remove_duplicate_contacts_in_your_products_contacts_via_nbs_web_app);
                     mergeAlertLayout.setVisibility(View.VISIBLE);
                     
                 }
             }
             // Runs even when no message was chosen, setting the text to null, and the click
             // listener is replaced on every resume.
             mergeAlertText.setText(mergeStatusMessage);
             mergeAlertButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                
                	// Hiding and storing the server code makes a dismissed 103 alert stay away
                	// across fragment instances; -1 is not stored.
                	mergeAlertLayout.setVisibility(View.GONE);
                	mergeAlertContext = false;
                    if (serverStatusCode != -1){
                    	SharedPreferences sharedPreferences =  getActivity().getSharedPreferences("ch_prefs",  Context.MODE_PRIVATE);
                    	SharedPreferences.Editor edit = sharedPreferences.edit();
                    	edit.putInt("client_status_code", serverStatusCode);
                    	edit.commit();
                     }
                }
            });
        }
        // Re-run because the "contacts.sync" setting may have changed while paused.
        updateSnapshotContainers();
        
        // The "dvDeactivated" flag goes with service code 3; the reply arrives in syncCallback's
        // case 3.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("dvDeactivated", true);
        syncServiceHandler.makeServiceCall(3, data);
        
    }

    /**
     * Releases the statistics observer; onResume registers a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        releaseContactsObserver();
    }

    /**
     * With a null container nothing is inflated, null is returned and the view fields stay null.
     * The layout is inflated without a parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if (container != null) {
            view = inflater.inflate(R.layout.duo_home_screen, null);

            syncedContainer = (LinearLayout) view.findViewById(R.id.synced_container);
            syncedLabel = (TextView) view.findViewById(R.id.synced_label);
            notSyncedContainer = (LinearLayout) view.findViewById(R.id.not_synced_container);
            notSyncedLabel = (TextView) view.findViewById(R.id.not_synced_label);

            // initialise backup status line
            backupStatusIcon = (ImageView) view.findViewById(R.id.sync_status_icon);
            lastSyncText = (TextView)view.findViewById(R.id.sync_status_line);
            pendingStatusLine = view.findViewById(R.id.sync_pending_line);
            pendingStatusText = (TextView) view.findViewById(R.id.sync_pending_status_text);
            pendingProgress = (ProgressBar) view.findViewById(R.id.sync_pending_progress);

            // initialise merge alert line
            mergeAlertLayout = (RelativeLayout) view.findViewById(R.id.mergeAlertBody);
            mergeAlertText = (TextView) view.findViewById(R.id.mergeAlertText);
            mergeAlertButton = (ImageView) view.findViewById(R.id.mergeAlertButton);
            
          // Inflated on its own without a parent; updateSnapshotContainers attaches it to one of
          // the two containers.
          snapshotViews[0] = (SnapshotView) inflater.inflate(R.layout.duo_snapshot, null);
          snapshotViews[0].setVisibleIconIds(iconIds);
          snapshotViews[0].setId(R.id.contactsSnapshotView);
              snapshotViews[0].setIconResource(R.drawable.type_icon_contacts);
              snapshotViews[0].setTypeIcon(R.drawable.ic_018d);
              String title = null;
              if (getActivity() != null) {
                  title = getActivity().getString(R.string.hRootContactTitle);
              }
              snapshotViews[0].setTitle(title);
              snapshotViews[0].setClickEnabled(true);

            statusContainer = (LinearLayout) view.findViewById(R.id.statusContainer);
            statusText = (TextView)view.findViewById(R.id.StatusTextView);

            // Handles only service code 3 and ignores replies that arrive after the fragment is
            // detached; failures are ignored.
            syncCallback = new NabCallback() {
                @Override
                public void onNabCallSuccess(int serviceCode,
                        Map<String, Object> serviceReturnDataMap) {
                    if (getActivity() != null) {
                        int dvAccountStatusCode = 0;
                        switch (serviceCode) {

                            case 3:
                                
                                // An empty or null reply leaves the status text unchanged.
                                if (serviceReturnDataMap != null && serviceReturnDataMap.size() > 0) {
                                    String dayActivate = null;
                                    if (serviceReturnDataMap
                                            .containsKey("daystoreactivatedv")) {
                                        dayActivate = (String) serviceReturnDataMap
                                                .get("daystoreactivatedv");
                                        // Stored so the next onCreateView can show the day count
                                        // before any reply arrives.
                                        chPrefs.edit().putString("daystoreactivatedv",
                                                dayActivate).commit();
                                    }
                                    // The status code is read again from NabUiUtils rather than
                                    // from the reply map.
                                    dvAccountStatusCode = mNabUiUtils.getDvAccountStatusCode(getActivity());
                                    updateStatusText(dvAccountStatusCode, dayActivate);
                                    
                                    /*
                                     * After 30 days of deactivation device logs out first and needs to
                                     * log back in.
                                     */
                                    boolean needProvision = SignUpObject.parseSignUpGetAccountSummaryResponse(
                                            getActivity().getApplicationContext(), serviceReturnDataMap).needProvision;
                                    if(needProvision)
                                    {
                                        mLog.debug(TAG, "30 days over, logout is called and user has login again");
                                        sendLogoutBroadcast("app_logout_and_relogin");
                                    }
                                }

                                break;

                        }

                    }
                }

                @Override
                public void onNabCallFail(NabException nabException) {
                   
                }
            };

            // Created after the callback, which it receives; onResume uses this handler, so it
            // must exist before onResume runs.
            syncServiceHandler = mNabSyncServiceHandlerFactory
                    .newNabSyncServiceHandler(syncCallback);
            // Must be assigned before any service reply, which the callback writes into.
            chPrefs = getActivity().getSharedPreferences("ch_prefs",  Context.MODE_PRIVATE);
            String dayActivated = chPrefs.getString("daystoreactivatedv", null);
            // Shows the stored day count (null if none) until service call 3 answers.
            updateStatusText(mNabUiUtils.getDvAccountStatusCode(getActivity()), dayActivated);
           
             
             snapshotViews[0].setCurrentId("CONTACTS");

              snapshotViews[0].setOnSnapshotViewClickListener(this);

            snapshotViews[0].setVisibility(View.VISIBLE);

            // Status 2 hides the pending line; 0, 1 and 3 show it.
            backupStatus = updateBackupStatusIcon(mPreferencesEndPoint.getSharedPreferences());
            
            if (backupStatus == 2){
               
                pendingStatusLine.setVisibility(View.GONE);
            }
            else
            {
                
                pendingStatusLine.setVisibility(View.VISIBLE);
            }

            // Containers are sorted before the snapshot content is filled.
            updateSnapshotContainers();
            refreshSnapshots();

            // This is registered on first view creation, but onPause always releases it. After
            // that onResume re-registers it.
            registerContactsObserver();

        }

        return view;
    }

    /**
     * Removing all views first is needed because a view that already has a parent cannot be added
     * to another container. Example: with "contacts.sync" on, the snapshot goes into the synced
     * container, the synced label shows and the not-synced label is hidden; a snapshot that is not
     * VISIBLE leaves both labels hidden.
     */
    private void updateSnapshotContainers() {
        syncedContainer.removeAllViews();
        notSyncedContainer.removeAllViews();
        boolean isContactsSyncing = mSyncConfigurationPrefHelper
                .isSettingEnabled("contacts.sync");
        if (snapshotViews[0].getVisibility() == View.VISIBLE) {
            if (isContactsSyncing) {
                syncedContainer.addView(snapshotViews[0]);
            } else {
                notSyncedContainer.addView(snapshotViews[0]);
            }
        }
        if (syncedContainer.getChildCount() == 0) {
            syncedLabel.setVisibility(View.GONE);
        } else {
            syncedLabel.setVisibility(View.VISIBLE);
        }

        if (notSyncedContainer.getChildCount() == 0) {
            notSyncedLabel.setVisibility(View.GONE);
        } else {
            notSyncedLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows one of three states: no valid sync time (syncing or idle message, then returns), valid
     * time with sync on (counts or empty message) and valid time with sync off (counts or title).
     * Nothing changes when queryContactStats returns null.
     */
    @SuppressLint("StringFormatMatches")
    public final void refreshSnapshots() {

        ContactStats contactStats = queryContactStats();
        if (contactStats != null) {

            // A null string or a parsed value of 0 or less sends control to the no-sync-time
            // branch.
            long lastSyncSuccessTime = -1;

            String lastSyncSuccessTimeStr = contactStats.getLastSyncSuccessTime();
            int totalCount = contactStats.getTotalCount();
            if (lastSyncSuccessTimeStr != null
                    && (lastSyncSuccessTime = Long.parseLong(lastSyncSuccessTimeStr)) > 0) {
                Date date = new Date(lastSyncSuccessTime);
                // Keeps the later date, so an older statistics row never moves the last-sync line
                // backwards.
                if (lastSyncDate.before(date)) {
                    lastSyncDate = date;
                }
            } else {
                boolean isContactsSyncing = mSyncConfigurationPrefHelper
                        .isSettingEnabled("contacts.sync");
                if (isContactsSyncing) {
                    // Stays -1 when the backup status feature is off, and -1 matches no case,
                    // leaving the icon resource 0.
                    int contactBackupStatus = -1;

                    if (mApiConfigManager.isContactsBackupStatusEnabled()) {
                        contactBackupStatus = mPep.getSharedPreferences().getInt(
                                "contacts_backup_status", 0);
                    }
                    // Maps status 0 to ic_023d, 1 to ic_0187, 2 and 3 to ic_00c8; any other value
                    // leaves 0.
                    int statusIconReource = 0;
                    switch (contactBackupStatus) {
                        case 0:
                            statusIconReource = R.drawable.ic_023d;
                            break;
                        case 1:
                            statusIconReource = R.drawable.ic_0187;
                            break;
                        case 2:
                            statusIconReource = R.drawable.ic_00c8;
                            break;
                        case 3:
                            statusIconReource = R.drawable.ic_00c8;
                            break;
                    }
                    snapshotViews[0].showPlainItem(getString(R.string.bd_update_running_generic),
                            statusIconReource, true);
                } else {
                    // message if nothing present but not yet tried to sync and not currently
                    // syncing
                    snapshotViews[0].showPlainItem(getString(R.string.hRootContactTitle),
                            R.drawable.ic_018d, true);
                }
                // Returns before setTypeIcon and setTitle at the end, so the type icon keeps its
                // earlier value.
                return;
            }
            // Statuses 1 and 2 keep ic_00c8, 0 uses ic_00a0 and any other value uses ic_0187. The
            // status string is the String.valueOf of an int set in queryContactStats.
            int snapshotIconId = R.drawable.ic_00c8;
            switch (Integer.valueOf(contactStats.getLastSyncStatus())) {
                case 0:
                    snapshotIconId = R.drawable.ic_00a0;
                    break;

                case 1:
                case 2:
                    break;

                default:
                    snapshotIconId = R.drawable.ic_0187;
                    break;
            }

            String titleText;

            // If we reach here the sync data is valid, switch on whether there are contacts
            boolean isContactsSyncing = mSyncConfigurationPrefHelper
                    .isSettingEnabled("contacts.sync");
            // Example: total 5 with 2 pending uses contacts_found_pending with quantity 5; total 0
            // with 3 pending still takes this branch and shows the plural for 0.
            if (isContactsSyncing) {
                if (totalCount != 0 || contactStats.getPendingCount() != 0){
                    if (contactStats.getPendingCount() > 0) {
                        titleText = getResources().getQuantityString(R.plurals.contacts_found_pending,
                                totalCount,
                                totalCount);
                    } else {
                        titleText = getResources().getQuantityString(R.plurals.contacts_found,
                                totalCount,
                                totalCount);
                    }
                    snapshotViews[0].showPlainItem(titleText, snapshotIconId, true);
                } else {
                    // Formats a string with no arguments, so the text is the resource as it
                    // stands.
                    titleText = String.format(getString(R.string.hRootContact_NoBackupEmpty));
                    snapshotViews[0].showEmpty(titleText, R.drawable.ic_023d);
                }
            } else {
                // With sync off the status icon from above is replaced by ic_contact in both
                // branches.
                if (totalCount > 0) {
                    titleText = getResources().getQuantityString(R.plurals.contacts_found,
                            totalCount, totalCount);
                    snapshotIconId = R.drawable.ic_contact;
                    snapshotViews[0].showPlainItem(titleText, snapshotIconId, true); // no
                                                                                     // synced
                                                                                     // icon
                } else {
                    titleText = getString(R.string.hRootContactTitle);
                    snapshotViews[0].showPlainItem(titleText, R.drawable.ic_018d, true);
                    snapshotIconId = R.drawable.ic_contact;
                }
            }
            // Applies the chosen icon and title on top of what showPlainItem set.
            snapshotViews[0].setTypeIcon(snapshotIconId);
            snapshotViews[0].setTitle(titleText);
        }
    }

    /**
     * Nulling the field makes repeated calls, such as onPause followed by onDestroy, do nothing
     * the second time.
     */
    private void releaseContactsObserver() {
        if (mContactsContentObserver != null) {
            mContactsContentObserver.unregisterObserver();
            mContactsContentObserver = null;
        }
    }

    /**
     * Releasing first keeps at most one statistics observer registered. The Handler binds to the
     * looper of the calling thread. scheduleRefresh is called once without an account and once for
     * each non-null account from mNabUtil.
     */
    private void registerContactsObserver() {
        releaseContactsObserver();
        mContactsContentObserver = new StandAloneSlidesHomeScreenFragment$ContactsContentObserver(new Handler(), this);
        Dataclasses$DataclassStatistics.scheduleRefresh(getActivity().getContentResolver(),
                mContactsContentObserver);
        
        googleAccounts = mNabUtil.getGoogleAccount();
        for (String account : googleAccounts) {
            if (account != null) {
                Dataclasses$DataclassStatistics.scheduleRefresh(getActivity().getContentResolver(), mContactsContentObserver,
                        account);
            }
        }
       
    }

     /**
      * The action is the package name plus ".LOGOUT" and carries the signature bytes as
      * "cert_bytes"; a non-null flow name is added as a boolean extra set to true.
      */
     void sendLogoutBroadcast(String logoutflow) {
        byte[] mCertificateBits = mPackageSignatureHelperProvider.get().getSignature();
        Intent serviceIntent = new Intent(mPackageNameHelper.getPackageName() + ".LOGOUT");
        serviceIntent.putExtra("cert_bytes", mCertificateBits);
        if (logoutflow != null) {
            serviceIntent.putExtra(logoutflow, true);
        }
        getActivity().getApplicationContext().sendBroadcast(serviceIntent);
    }
    /**
     * Status 4548 picks the remaining or total day strings, any other status the grace strings; a
     * null day count picks the variant without a number. The container is made visible in every
     * case.
     */
    void updateStatusText(int accountStatus, String dayActivate){
    		statusContainer.setVisibility(View.VISIBLE);
        if (accountStatus == 4548) {
            if (dayActivate != null) {
                statusText.setText(getString(R.string.remaining_day_for_DV_Account, dayActivate));

            } else {
                statusText.setText(R.string.total_day_for_DV_Account);
            }
        } else {
            if (dayActivate != null) {
                statusText.setText(getString(R.string.grace_day_for_dv_account, dayActivate));
            } else {
                statusText.setText(R.string.grace_total_day_for_dv_account);
            }
        }
    }
    
    /**
     * Collects accounts whose preference value is false and excludes them from the statistics
     * query, keeps the last cursor row's counts, and, only when show_collection_icon is true,
     * builds a ContactStats from the statistics row of the last map entry visited. Returns null
     * when that flag is false.
     */
    private ContactStats queryContactStats() {
        ContactStats contactStats = null;
        Dataclasses$DataclassStatistics sync = null;
        NabUiUtils mNabUiUtils = this.mNabUiUtils;
        ArrayList<String> selectedAccounts = new ArrayList<String>();
        googleContactsPrefs = getActivity().getSharedPreferences(
                "google_contacts_pref",  Context.MODE_PRIVATE);
        // getAll is cast to a map of Boolean values, and each value is unboxed in the loop below.
        accountSyncStates = (HashMap<String, Boolean>) googleContactsPrefs
                .getAll();
       
        if (accountSyncStates != null && accountSyncStates.size() > 0) {
            // Iterate through each of the accounts

            for (Map.Entry<String, Boolean> entry : accountSyncStates.entrySet()) {

                currentAccountName = entry.getKey();
                currentAccountEnabled = entry.getValue();
                currentAccount = currentAccountName;
                if (!currentAccountEnabled)
                selectedAccounts.add(currentAccount);
                
            }
        }
                // The selection is built by joining this text into NOT IN; no separate selection
                // arguments are passed.
                String arg = mNabUiUtils.getSelectionArgs(selectedAccounts);

                Cursor c = getActivity().getContentResolver().query(Dataclasses$DataclassStatistics.CONTENT_URI,
                        ContactsInterface.DATACLASS_PROJECTION,
                        "account_name" + " NOT IN (" + arg
                                + ")", null, null);
                // Column 0 is the total count and column 1 the pending count; with several rows
                // the last one's values remain.
                if (c != null && c.getCount() > 0) {
                    try {
                        
                        while (c.moveToNext()) {
                            pendingCount = c.getInt(1);
                            totalCount = c.getInt(0);
                        }
                    } finally {
                        c.close();
                    }
                }
                if (getResources().getBoolean(R.bool.show_collection_icon)) {
                    contactStats = new ContactStats();
                    // HashMap order is unspecified, so which entry decides the statistics row is
                    // not fixed; an enabled entry looks up its own name, a disabled one looks up
                    // the mdn.
                    if (accountSyncStates != null && accountSyncStates.size() > 0) {

                        for (Map.Entry<String, Boolean> entry : accountSyncStates.entrySet()) {

                            currentAccountName = entry.getKey();
                            currentAccountEnabled = entry.getValue();
                            currentAccount = currentAccountName;
                            if (getActivity() != null && currentAccountEnabled) {
                                sync = Dataclasses$DataclassStatistics.getByDataclassName(
                                        getActivity().getContentResolver(), "contacts",
                                        currentAccount);

                            } else {
                                String mdn = (mApiConfigManager.useProvisionedMdn() ? mNabUtil
                                        .getProvisionedMdnFromPreferences() : mNabUtil
                                        .getDeviceMdn());
                                currentAccount = mdn;
                                sync = Dataclasses$DataclassStatistics.getByDataclassName(
                                        getActivity().getContentResolver(), "contacts",
                                        currentAccount);
                            }
                        }
                    } else {
                        // Without any stored accounts the mdn source depends on useProvisionedMdn.
                        String mdn = (mApiConfigManager.useProvisionedMdn() ? mNabUtil
                                .getProvisionedMdnFromPreferences() : mNabUtil.getDeviceMdn());
                        currentAccount = mdn;
                        sync = Dataclasses$DataclassStatistics.getByDataclassName(getActivity()
                                .getContentResolver(), "contacts", currentAccount);
                    }

                    // When no statistics row is found the ContactStats is returned with none of
                    // its values set.
                    if (sync != null) {
                        contactStats
                                .setLastSyncSuccessTime(String.valueOf(sync.getLastSuccessSyncTime()));
                        contactStats.setLastSyncStatus(String.valueOf(sync.getLastSyncStatus()));
                        contactStats.setPendingCount(pendingCount);
                        contactStats.setTotalCount(totalCount);
                    }
                }
            
        
        return contactStats;
    }

    /**
     * Does nothing when detached; otherwise ends by refreshing the snapshot and the last-sync
     * text.
     */
    public final void refreshAdapters() {
        if (getActivity() != null) {
            int listSize = slidesAdapters.length - 1;
            for (int i = 0; i < listSize; i++) {
                SlidesViewAdapter adapter = slidesAdapters[i];
                if (adapter != null) {
                    adapter.refreshList();
                }
            }

            refreshSnapshots();
            updateLastSyncText();
        }
    }

    /**
     * Undoes the registrations made in onCreate and releases any adapters, then releases the
     * statistics observer if still held.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPreferencesEndPoint != null) {
            mPreferencesEndPoint.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        if (slidesAdapters != null) {
            for (SlidesViewAdapter slidesViewAdapter : slidesAdapters) {
                if (slidesViewAdapter != null) {
                    slidesViewAdapter.release();
                }
            }
        }

        getActivity().getContentResolver().unregisterContentObserver(
                contactCountObserver);
        releaseContactsObserver();
      
    }

    /**
     * Example: lastSyncDate still epoch and "initial_sync_key" holding 1000 gives initialSyncDate
     * at 1000 ms, lastSyncDate is raised to it and the formatted date is shown; with both at zero
     * the never-synced label is shown.
     */
    final void updateLastSyncText() {
        if (getActivity() != null && lastSyncText != null) {
            if (initialSyncDate == null) {
                long initialSync = mPep.getLong("initial_sync_key",
                        0L);
                if (initialSync != 0) {
                    initialSyncDate = new Date(initialSync);
                }
            }
            if (initialSyncDate != null && lastSyncDate.before(initialSyncDate)) {
                lastSyncDate = initialSyncDate;
            }

            if (!lastSyncDate.equals(epochDate)) {
                lastSyncText.setText(getActivity().getString(R.string.duoLastSyncLabel, mConverter.formatDate(lastSyncDate)));
            }
            else{
                lastSyncText.setText(R.string.neverSyncedLabelStandAlone);
               
            }
        }
    }

    /**
     * Clicks are ignored when detached, or in restricted mode unless show_collection_icon is true.
     * Only the "CONTACTS" id consults the sync setting; with sync on the pager opens, otherwise a
     * fresh stats query picks the pager when contacts exist and BackupContactAction when not.
     */
    @Override
    public final void onSnapshotViewClick(SnapshotView snapshotView, String currentId) {

        if ((getActivity() != null)
                && (!mBaseActivityUtils.isRestrictedMode() || getResources().getBoolean(
                        R.bool.show_collection_icon))) {
            boolean isContactSyncing = false;
            if("CONTACTS".equals(currentId))
            isContactSyncing = mSyncConfigurationPrefHelper
                    .isSettingEnabled("contacts.sync");

           
            if (isContactSyncing) {
                
                    Intent intent = new Intent(getActivity(), ContactsViewPager.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("is_stand_alone_version", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } 
                

             else {
                // These extras are added only on the not-syncing path, carrying the clicked id as
                // "adapter_type".
                Bundle bundle = new Bundle();
                bundle.putString("adapter_type", currentId);
                bundle.putBoolean("is_stand_alone_version", true);
                Intent intent = null;
                ContactStats contactStats = queryContactStats();
            if(contactStats!= null &&  contactStats.getTotalCount() > 0)
                intent = new Intent(getActivity(), ContactsViewPager.class);
            else {
                intent = new Intent(getActivity(), BackupContactAction.class);
            }
                
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Work is posted to the UI thread, and attachment is checked again inside the Runnable because
     * the fragment may detach before it runs.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
        mLog.debug("StandAloneSlidesHomeScreenFragment", "onSharedPreferenceChanged.called, key: %s", key);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    // Only the two backup status keys update the icon and the pending line; other
                    // keys are logged and otherwise ignored.
                    if ("backup_status".equals(key)
                            || "contacts_backup_status".equals(key)) {
                        backupStatus = updateBackupStatusIcon(preferences);

                        int globalBackupStatus = backupStatus;
                        mLog.debug("StandAloneSlidesHomeScreenFragment",
                                "updatePendingStatusLine.called, globalBackupStatus: %d",
                                globalBackupStatus);

                        // These views exist only after onCreateView inflated them.
                        if (pendingProgress == null || pendingStatusText == null
                                || pendingStatusLine == null) {
                            return;
                        }

                        // Status 1 shows the setup message, 2 hides the line and any other status
                        // shows the pending message; the progress bar is hidden in every case.
                        if (globalBackupStatus == 1) {
                            // if sync in progress display message
                            pendingProgress.setVisibility(View.GONE);
                            pendingStatusText.setText(R.string.sync_status_setup_in_progress);
                            pendingStatusLine.setVisibility(View.VISIBLE);
                        } else {
                            pendingProgress.setVisibility(View.GONE);

                            if (globalBackupStatus == 2) {
                                pendingStatusLine.setVisibility(View.GONE);
                            } else {
                                // sync not started
                                pendingStatusText.setText(R.string.ns_sync_pending_status_text);
                                pendingStatusLine.setVisibility(View.VISIBLE);
                            }
                        }
                        if ("initial_sync_key".equals(key)) {
                            refreshSnapshots();
                            updateLastSyncText();
                        }
                    }

                }
            });
        }
    }

    /**
     * Returns 3 with no icon view. A disabled feature or missing preference gives -1, shown as
     * ic_00c8 and returned as 0; 2 and 1 return themselves; any other value, for example 5,
     * returns 3. The options menu is invalidated so it can reflect the new status.
     */
    private int updateBackupStatusIcon(SharedPreferences preferences) {
        int globalBackupStatus = -1;

        if (backupStatusIcon == null) {
            return 3;
        }

        if (mApiConfigManager.isContactsBackupStatusEnabled()) {
            globalBackupStatus = preferences.getInt(
                    "contacts_backup_status", -1);
        }

        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }

        if (globalBackupStatus == 2) {
            backupStatusIcon.setImageResource(R.drawable.ic_00a0);
            globalBackupStatus = 2;
        } else if (globalBackupStatus == 1) {
            backupStatusIcon.setImageResource(R.drawable.ic_0187);
            globalBackupStatus = 1;
        } else if (globalBackupStatus == -1) {
            backupStatusIcon.setImageResource(R.drawable.ic_00c8);
            globalBackupStatus = 0;
        } else {
            backupStatusIcon.setImageResource(R.drawable.ic_00c8); // unknown
                                                           // status
            globalBackupStatus = 3;
        }
        return globalBackupStatus;
    }

}
