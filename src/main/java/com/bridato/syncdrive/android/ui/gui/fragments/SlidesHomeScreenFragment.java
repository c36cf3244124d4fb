/*
 * Drives a home screen with one snapshot card per backup category: contacts, photos, videos,
 * music, documents, messages and call logs. Each category has a fixed slot index from 0 to 6, and
 * the arrays snapshotViews, slidesAdapters, filesVisitors and listQueries all use that same index.
 * onCreate builds the per-slot queries and onCreateView inflates the cards; slides are filled at
 * once when the initial server request is already done, otherwise the inflater and view are parked
 * until initServerRequests runs. Backup state comes from the shared preference keys backup_status,
 * mm_backup_status and contacts_backup_status and from the contacts statistics provider.
 * Preference changes, media count callbacks, sync-checking callbacks and content observers all
 * feed the icon, caption and status-line updates, with work from other threads posted to the UI
 * thread.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import com.torsavio.android.SimpleDb.Treasure;
import com.torsavio.android.sync.provider.Dataclasses$DataclassStatistics;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDescriptionTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDescriptionTask$Callback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDescriptionTask$LocalCheckingType;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.LocalDocumentsTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MMCountTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.MMCountTask$Callback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PendingCheckingTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PendingCheckingTask$Callback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestoreNotificationTaskFactory;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.RestoreNotificationTaskFactory$Callback;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.LatestMediaLoader;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker;
import com.bridato.syncdrive.android.model.gui.description.local.LocalMediaScanner;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.gui.widgets.SlidesAdapterView;
import com.bridato.syncdrive.android.model.gui.widgets.SlidesView;
import com.bridato.syncdrive.android.model.nab.Util.ContactsInterface;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.MessageLooperThread;
import com.bridato.syncdrive.android.model.util.MessageLooperThread$SyncCheckingListener;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper.SyncConfigurationListener;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.bridato.syncdrive.android.model.util.sync.mm.MMCountHandler;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidator$LocalCacheValidatorListener;
import com.bridato.syncdrive.android.model.visitor.LocalCacheValidatorFactory;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapter;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapter.SlidesViewAdapterListener;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTask;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory;
import com.bridato.syncdrive.android.ui.description.visitor.CachableDescriptionVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitor;
import com.bridato.syncdrive.android.ui.description.visitor.DescriptionFilesVisitorFactory;
import com.bridato.syncdrive.android.ui.gui.PermissionHelper;
import com.bridato.syncdrive.android.ui.gui.activities.BackupActionActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.ItemsBackupScreenActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoAction$UpdateAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UpdateItemInfoActionFactory;
import com.bridato.syncdrive.android.ui.gui.views.Files;
import com.bridato.syncdrive.android.ui.gui.views.FilesFactory;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView.OnSnapshotViewClickListener;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView.OnSnapshotViewTypeIconClickListener;
import com.bridato.syncdrive.android.ui.nab.deviceEligibility.EligibilityCheckService;
import com.bridato.syncdrive.android.ui.nab.model.ContactStats;
import com.bridato.syncdrive.android.ui.nab.util.ActivityLauncher;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The fragment implements every listener itself, so it passes this to the adapters, the media
 * scanner, the looper thread, the sync preference helper, the cache validator, file actions and
 * the snapshot views, and gets each of their callbacks.
 */
public class SlidesHomeScreenFragment extends AbstractBaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Constants,
		LocalMediaScanner.OnLocalMediaListener, FileActionListener, SlidesAdapterView.OnItemClickListener,
		MessageLooperThread$SyncCheckingListener, SyncConfigurationListener,
		LocalCacheValidator$LocalCacheValidatorListener, SlidesViewAdapterListener, PagingActivity,
		SnapshotView.OnSnapshotViewClickListener, SnapshotView.OnSnapshotViewTypeIconClickListener {

	/**
	 * configureSnapshot hands this single-element icon array to every snapshot through
	 * setVisibleIconIds.
	 */
	private static final int[] defaultIconIds = { R.drawable.ic_018d };
	/**
	 * Marks "no backup known": lastBackupDate starts here and is only ever moved forward by
	 * before() checks, so any real timestamp after 0 replaces it, and updateLastBackupLabel uses
	 * equals on it to pick the never-backed-up text.
	 */
	private static final Date epochDate = new Date(0);

	/** 0: nothing to back up, 1: backup running, 2: backup completed, 3: otherwise */
	int globalBackupStatus;

	/**
	 * Indexed by slot, but populateSlides creates adapters only for slots 1 to 4, so slots 0, 5
	 * and 6 stay null and every loop over this array checks for null.
	 */
	private SlidesViewAdapter<DescriptionItem>[] slidesAdapters;
	/**
	 * Set next to each adapter for slots 1 to 4; applyItemUpdate checks an index against this
	 * array's length before using it.
	 */
	private DescriptionFilesVisitor[] filesVisitors;
	protected Files files;
	protected PermissionController permissionController;
	/**
	 * Seven queries, one per slot, built in onCreate. createQuery returns the same objects to the
	 * adapters, so a setSyncAllowed call in refreshHomeSlides reaches every adapter that holds
	 * one.
	 */
	private ListQueryDto[] listQueries;

	private LinearLayout enabledContainer;
	private TextView enabledHeader;
	private LinearLayout disabledContainer;
	private TextView disabledHeader;
	private ImageView backupStatusIcon;
	private TextView lastBackupLabel;
	View pendingStatusView;
	TextView pendingStatusText;
	private ProgressBar pendingProgressBar;
	/**
	 * Wall-clock milliseconds of the last refreshHomeSlides call that was accepted; the 1500 ms
	 * throttle compares against it.
	 */
	long lastRefreshTime = 0;

	@Inject
	MessageLooperThread mMessageLooperThread;
	@Inject
	MessageManager mMessageManager;
	@Inject
	MMCountHandler mMMCountHandler;

	@Inject
	PreferencesEndPoint mPreferencesEndPoint;

	@Inject
	LocalCacheValidatorFactory mLocalCacheValidatorFactory;

	@Inject
	LocalDocumentsTaskFactory mLocalDocumentsTaskFactory;

	@Inject
	DescriptionFilesVisitorFactory mDescriptionFilesVisitorFactory;

	/**
	 * A second injected PreferencesEndPoint beside mPreferencesEndPoint. updateContactsStatus and
	 * updateLastBackupLabel read through this one, and the rest of the class uses the other.
	 */
	@Inject
	PreferencesEndPoint mPep;

	@Inject
	FilesFactory mFilesFactory;

	@Inject
	UpdateItemInfoActionFactory mUpdateItemInfoActionFactory;

	@Inject
	WifiStatusProvider wifiStatusProvider;

	@Inject
	NabUtil mNabUtil;

	@Inject
	protected ApiConfigManager mApiConfigManager;

	@Inject
	SyncUtils mSyncUtils;

	/** Holds the inflater until the initial server request is completed */
	private LayoutInflater pendingInflater;
	/** Holds the view until the initial server request is completed */
	private View pendingView;
	/**
	 * A bare View made invisible in onCreate from the application context.
	 */
	private View placeholderView;

	@Inject
	LocalMediaScanner mLocalMediaScanner;

	@Inject
	LocalDescriptionChecker mLocalDescriptionChecker;

	/**
	 * Stays true until onCreate reads R.bool.tablet_layout. While true, populateSlides attaches a
	 * category footer to each slide adapter it creates.
	 */
	private boolean tabletLayout = true;

	/** A flag indicating if the initial server request is completed. */
	private boolean initFinished = false;

	/** The last backup date, the latest one of several backup items. */
	Date lastBackupDate = epochDate;

	/** The initial sync date from the preferences. */
	private Date firstBackupDate = null;

	@Inject
	Provider<BundleHelper> mBundleHelperProvider;

	/**
	 * True between the looper thread's sync-checking start and finish callbacks. In the running
	 * state it switches the status line from "backing up" to "checking" with a progress bar. Only
	 * notifyRefreshing writes it, and it does so on the UI thread.
	 */
	boolean pendingRefresh = false;

	/**
	 * Filled by scheduleContactsRefresh only when feature flag M is on, so each Google account
	 * gets its own statistics refresh.
	 */
	List<String> googleAccountList = null;

	/**
	 * The call-log and message sync timestamps are read in updateLastBackupTime, and the counts
	 * are set by startMessageCount. onSnapshotViewClick passes both as extras when it opens
	 * ItemsBackupScreenActivity.
	 */
	private long calllogsLastsync = 0;
	private long messageLastsync = 0;
	int calllogsBackedUpCount = 0;
	int messagesBackedUpCount = 0;

	/**
	 * Observer for the contacts statistics refresh. scheduleContactsRefresh replaces it and
	 * onPause drops it, so only one is registered at a time.
	 */
	private ContactsContentObserver contentObserver;
	/**
	 * Registered on raw contacts in onCreate and unregistered in onDestroy, so it lives as long as
	 * the fragment rather than following resume and pause.
	 */
	private ContactCountContentObserver contactCountObserver;

	/**
	 * Held only while a validation started by onActionAccepted is running; onValidated and
	 * onNotValidated set it back to null.
	 */
	private LocalCacheValidator cacheValidator;
	/**
	 * The seven cards, filled in onCreateView. Many methods index into this array without a null
	 * check, so they rely on the view having been created first.
	 */
	SnapshotView[] snapshotViews;

	private TextView mergeAlertText;
	private ImageView mergeAlertIcon;
	/**
	 * onCreate sets it to true. Tapping the merge alert icon clears it, and after that onResume no
	 * longer shows the alert for this fragment instance.
	 */
	boolean mergeAlertContext;
	String currentMdn;
	/**
	 * Both counts are overwritten by each row of the statistics cursor in loadContactStats, so the
	 * last row's values are the ones kept.
	 */
	private int pendingCount = 0;
	private int totalCount = 0;
	/**
	 * Maps an account key to its sync-enabled flag for loadContactStats. When it is null or empty,
	 * a single number lookup is used instead.
	 */
	HashMap<String, Boolean> accountSyncStates;
	String currentAccountKey;
	RelativeLayout mergeAlertLayout;
	boolean currentAccountEnabled;

	@Inject
	AddCollectionToPlayNowTaskFactory mAddCollectionToPlayNowTaskFactory;

	@Inject
	RestoreNotificationTaskFactory mRestoreNotificationTaskFactory;

	@Inject
	SyncConfigurationPrefHelper mSyncConfigurationPrefHelper;

	@Inject
	Appenrich mAppenrich;

	@Inject
	SlidesViewAdapterFactory mSlidesViewAdapterFactory;

	@Inject
	Converter mConverter;

	protected AddCollectionToPlayNowTask addCollectionTask;

	@Inject
	protected ActivityLauncher mActivityLauncher;

	@Inject
	OfflineModeManager mOfflineModeManager;
	private NewSharesFragment newSharesFragment;

	@Inject
	NabUiUtils mNabUiUtils;

	/**
	 * May be called off the UI thread. The type icon is set only once a backup has begun:
	 * backup_status must be stored and initial_sync_key must exist. For example, status 1 with the
	 * key present on a MOVIE item updates slot 2.
	 */
	@Override
	public final void onFirstItemLoaded(Object object, final String type, int count) {
		final DescriptionItem item = (DescriptionItem) object;
		SharedPreferences preferences = mPreferencesEndPoint.getSharedPreferences();
		int backupStatus = preferences.getInt("backup_status", -1);
		boolean containsInitSyncKey = preferences.contains("initial_sync_key");
		mLog.debug("SlidesHomeScreenFragment", "backupStatus: %d, containsInitSyncKey: %b", backupStatus,
				containsInitSyncKey);
		// A missing backup_status reads as -1 here, so a fresh install with no status stored never
		// changes the icon.
		final boolean backupStarted = backupStatus != -1 && containsInitSyncKey;
		if (getActivity() != null) {
			// Slot icon changes touch views, so they are posted to the UI thread. When the
			// fragment is detached they are skipped and only logged.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Mirrors the slot order set in onCreate. Types other than the four media
					// types, such as CONTACTS, map to -1 and change nothing.
					int index = "PICTURE".equals(type) ? 1 : "MOVIE".equals(type) ? 2 : "SONG".equals(type) ? 3
							: "DOCUMENT".equals(type) ? 4 : -1;
					if (backupStarted && index != -1 && snapshotViews[index] != null) {
						snapshotViews[index].setTypeIcon(getMediaBackupStatusIcon());
					}
				}
			});
		} else {
			mLog.debug("SlidesHomeScreenFragment", "activity is null");
		}
	}

	@Override
	public Bundle getExtras() {
		// Serves the PagingActivity contract by returning the fragment's own arguments.
		return getArguments();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.debug("SlidesHomeScreenFragment", "creating SlidesHomeScreenFragment");

		// All seven queries share this one SortInfoDto, newest versionCreated first, so changing
		// its fields changes the order for every slot.
		SortInfoDto sortInfo = new SortInfoDto();
		sortInfo.setField("versionCreated");
		sortInfo.setSortType("desc");

		// Each query gets mode 1 and allows at most seven concurrent queries, one per slot.
		listQueries = new ListQueryDto[7];
		for (int i = 0; i < listQueries.length; i++) {
			listQueries[i] = new ListQueryDto();
			listQueries[i].setSorting(sortInfo);
			listQueries[i].setMode(1);
			listQueries[i].setMaxAllowedConcurrentQueries(7);
		}

		// These slot numbers must match configureSnapshot, createQuery, onFirstItemLoaded and the
		// slot constants in the click and count handlers; moving one type means updating all of
		// them.
		listQueries[1].setTypeOfItem("PICTURE");
		listQueries[2].setTypeOfItem("MOVIE");
		listQueries[3].setTypeOfItem("SONG");
		listQueries[4].setTypeOfItem("DOCUMENT");
		listQueries[0].setTypeOfItem("CONTACTS");
		listQueries[5].setTypeOfItem("MESSAGES");
		listQueries[6].setTypeOfItem("CALL_LOGS");

		listQueries[4].setEndItem(2);

		// Sized to the seven slots so snapshots, adapters, visitors and queries share indices.
		snapshotViews = new SnapshotView[7];
		slidesAdapters = new SlidesViewAdapter[7];
		filesVisitors = new DescriptionFilesVisitor[7];

		// files opens description items in visitItem, using this fragment as its owner.
		files = mFilesFactory.create(this);

		// Paired with removeOnLocalMediaListener in onDestroy; it delivers onCountsChanged and the
		// other media callbacks.
		mLocalMediaScanner.addOnLocalMediaListener(this);

		if (getArguments() != null) {
			// Initialization counts as finished only when the arguments say the fragment is not
			// waiting for authorization and the app is not offline. Without arguments it stays
			// false, and slides wait for initServerRequests.
			initFinished = !getArguments().getBoolean("waiting_for_auth") && !mOfflineModeManager.isAppInOfflineMode();
			mLog.debug("SlidesHomeScreenFragment", "mIsInitFinished: %b", initFinished);
		}

		Activity activity = getActivity();
		if (activity != null) {
			// The resource value decides whether populateSlides adds tablet footers.
			tabletLayout = activity.getResources().getBoolean(R.bool.tablet_layout);
		}

		if (activity != null) {
			placeholderView = new View(activity.getApplicationContext());
		}
		placeholderView.setVisibility(View.INVISIBLE);
		contactCountObserver = new ContactCountContentObserver();
		// Registered for the fragment's lifetime; onDestroy unregisters it through the activity's
		// resolver.
		getActivity().getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, false,
				contactCountObserver);

		// Appenrich gets the create hook only when the home_appenrich_enabled resource is true.
		if (getResources().getBoolean(R.bool.home_appenrich_enabled)) {
			mAppenrich.onActivityCreate(getActivity(), savedInstanceState);
		}

		// Allows onResume to show the merge alert until the user dismisses it.
		mergeAlertContext = true;

	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-register for the on preference change events
		mPreferencesEndPoint.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Paired with removeListener in onPause, so sync-checking callbacks arrive only while the
		// fragment is resumed.
		mMessageLooperThread.addListener(this);

		// The merge alert compares a server alert level, read from stored account properties and
		// defaulting to -1, with a client status code from ch_prefs that defaults to 0. It shows
		// only while the client code is not 103 and the user has not dismissed it.
		if (mApiConfigManager.isNabFeatureEnabled()) {
			SharedPreferences p = getActivity().getSharedPreferences("ch_prefs", Context.MODE_PRIVATE);
			AccountProperties accountProperties = Treasure.getDocumentStore(getActivity().getApplicationContext(),
					null).getObject("account_properties", AccountProperties.class);
			int serverStatusCode = -1;
			if (accountProperties != null && accountProperties.getAlert() != null) {
				serverStatusCode = accountProperties.getAlert().getAlertLevel();
			}

			int clientStatusCode = p.getInt("client_status_code", 0);
			mLog.debug("SlidesHomeScreenFragment", " showMergeAlertNotification clientStatusCode..." + clientStatusCode
					+ "  isMergeAlertContext " + mergeAlertContext + "  serverStatusCode " + serverStatusCode);

			String MergeAlertText = null;
			if ((clientStatusCode != 103)
					&& (mergeAlertContext == true)) {

				// Level 102 shows the in-progress text and level 103 the done text. Any other
				// level leaves the layout's visibility unchanged and sets the text to null.
				if (serverStatusCode == 102) {
					mergeAlertLayout.setVisibility(View.VISIBLE);
					MergeAlertText = getResources().getString(R.string.home_merge_alert_in_progress);

				} else if (serverStatusCode == 103) {
					MergeAlertText = getResources().getString(R.string.home_merge_alert_done);
					mergeAlertLayout.setVisibility(View.VISIBLE);
				}

			}
			mergeAlertText.setText(MergeAlertText);
			// Dismissing hides the alert and clears mergeAlertContext, so later resumes of this
			// instance skip the alert.
			mergeAlertIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mergeAlertLayout.setVisibility(View.GONE);
					mergeAlertContext = false;
				}
			});


		}

		// Before initialization finishes, initServerRequests does the first population, so here
		// only a resume after init refreshes contacts, the label and the observer.
		if (initFinished) {
			updateContactsStatus();
			updateLastBackupLabel();
			// onPause released the statistics observer, so the refresh is scheduled again on every
			// resume and the flag is reset.
			scheduleContactsRefresh();
			contactCountObserver.changed = false;
		} else {
			mLog.debug("SlidesHomeScreenFragment", "onResume, config is not loaded");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the statistics observer; onResume creates a new one through
		// scheduleContactsRefresh.
		unregisterContactsObserver();
		if (mPreferencesEndPoint != null) {
			mPreferencesEndPoint.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		mMessageLooperThread.removeListener(this);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		View view = null;
		// With no container, the method returns null and binds none of the view fields; later
		// methods guard against that with null checks.
		if (container != null) {
			mLog.debug("SlidesHomeScreenFragment", "onCreateView, mIsInitFinished: %b, this: 0x%h", initFinished, this);

			// Inflated without a parent; the fragment framework attaches the returned view.
			view = inflater.inflate(R.layout.slides_home_screen_fragment_00dd, null);
			// The new-shares child fragment is embedded only when the share menu is enabled and
			// the layout provides its slot; all share-related calls later check newSharesFragment
			// for null.
			if (mApiConfigManager.isShareMenuEnabled() && view.findViewById(R.id.id_0303) != null){
				newSharesFragment = new NewSharesFragment();
				getChildFragmentManager().beginTransaction().replace(R.id.id_0303, newSharesFragment).commit();
			}
			enabledContainer = (LinearLayout) view.findViewById(R.id.enabled_container_0311);
			enabledHeader = (TextView) view.findViewById(R.id.enabled_header_0310);
			disabledContainer = (LinearLayout) view.findViewById(R.id.disabled_container_0313);
			disabledHeader = (TextView) view.findViewById(R.id.disabled_header_0312);
			backupStatusIcon = (ImageView) view.findViewById(R.id.backup_status_icon_030b);
			lastBackupLabel = (TextView) view.findViewById(R.id.last_backup_label_030c);
			pendingStatusView = view.findViewById(R.id.id_030d);
			pendingStatusText = (TextView) view.findViewById(R.id.pending_status_text_030f);
			pendingProgressBar = (ProgressBar) view.findViewById(R.id.pending_progress_bar_030e);
			mergeAlertLayout = (RelativeLayout) view.findViewById(R.id.merge_alert_layout_0307);
			mergeAlertText = (TextView) view.findViewById(R.id.merge_alert_text_0308);
			mergeAlertIcon = (ImageView) view.findViewById(R.id.merge_alert_icon_0309);

			// One call per slot. Messages and call logs pass -1, so they get no initial type icon,
			// and pass false to setClickEnabled, while the other five pass true.
			configureSnapshot(inflater, 1, R.id.id_0016, R.drawable.ic_01d0, R.drawable.ic_018d, R.string.home_slot_photos, true);
			configureSnapshot(inflater, 2, R.id.id_0017, R.drawable.ic_023e, R.drawable.ic_018d, R.string.home_slot_videos, true);
			configureSnapshot(inflater, 3, R.id.id_0018, R.drawable.ic_01b7, R.drawable.ic_018d, R.string.home_slot_music, true);
			configureSnapshot(inflater, 4, R.id.id_0019, R.drawable.ic_00c0, R.drawable.ic_018d, R.string.home_slot_documents, true);
			configureSnapshot(inflater, 0, R.id.id_001a, R.drawable.ic_00a7, R.drawable.ic_018d, R.string.home_slot_contacts, true);
			configureSnapshot(inflater, 5, R.id.id_001b, R.drawable.ic_01b5, -1, R.string.home_slot_messages_call_logs, false);
			configureSnapshot(inflater, 6, R.id.id_001c, R.drawable.ic_009a, -1, R.string.home_slot_messages_call_logs, false);
			// Only slots 0, 5 and 6 get an explicit current id here.
			snapshotViews[0].setCurrentId("CONTACTS");
			snapshotViews[5].setCurrentId("MESSAGES");
			snapshotViews[6].setCurrentId("CALL_LOGS");
			// Every card routes its clicks to onSnapshotViewClick.
			for (SnapshotView sv : snapshotViews) {
				sv.setOnSnapshotViewClickListener(this);
			}

			// The pending status line is hidden only for status 2, backup completed. Every other
			// value, including 3 when the icon is missing, keeps it visible.
			globalBackupStatus = updateBackupStatusIcon(mPreferencesEndPoint.getSharedPreferences());

			if (globalBackupStatus == 2) {
				pendingStatusView.setVisibility(View.GONE);
			} else {
				pendingStatusView.setVisibility(View.VISIBLE);
			}

			// Paired with removeListener in onDestroyView; it triggers onSyncSettingsChanged,
			// which rebuilds the enabled and disabled containers.
			mSyncConfigurationPrefHelper.addListener(this);

			// When init is already finished, everything is filled now. Otherwise the inflater and
			// view are parked and the view is hidden until initServerRequests reveals it.
			if (initFinished) {
				updateSnapshotVisibility();
				populateSlides(inflater);
				updateLastBackupTime(false);
				scheduleContactsRefresh();
			} else {
				pendingInflater = inflater;
				pendingView = view;
				pendingView.setVisibility(View.INVISIBLE);
			}
		}
		return view;
	}

	/**
	 * Applies each category's enabled flag from the API configuration. Messages and calls are also
	 * hidden on the tablet UI unless their tablet_show resource is true; for example, messages
	 * enabled on a tablet with tablet_show_messages false end up GONE.
	 */
	private void updateSnapshotVisibility() {
		snapshotViews[1].setVisibility(mApiConfigManager.isPhotosEnabled() ? View.VISIBLE : View.GONE);
		snapshotViews[2].setVisibility(mApiConfigManager.isVideosEnabled() ? View.VISIBLE : View.GONE);
		snapshotViews[3].setVisibility(mApiConfigManager.isMusicEnabled() ? View.VISIBLE : View.GONE);
		snapshotViews[4].setVisibility(mApiConfigManager.isDocumentsEnabled() ? View.VISIBLE : View.GONE);
		snapshotViews[0].setVisibility(mApiConfigManager.isContactsEnabled() ? View.VISIBLE : View.GONE);
		snapshotViews[5].setVisibility(mApiConfigManager.isMessagesEnabled() ? ((!showTabletUI() || getResources().getBoolean(R.bool.tablet_show_messages)) ? View.VISIBLE : View.GONE) : View.GONE);
		snapshotViews[6].setVisibility(mApiConfigManager.isCallsEnabled() ? ((!showTabletUI() || getResources().getBoolean(R.bool.tablet_show_calls)) ? View.VISIBLE : View.GONE) : View.GONE);
	}

	/**
	 * Moves every visible card into the enabled or disabled container by its sync setting. Cards
	 * are removed first because a view can have only one parent. The order of the calls below sets
	 * the on-screen order, and a header is hidden when its container ends up empty.
	 */
	private void refreshSyncContainers() {
		enabledContainer.removeAllViews();
		disabledContainer.removeAllViews();
		addSyncItemView(0, mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync"));
		addSyncItemView(1, mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync"));
		addSyncItemView(2, mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync"));
		addSyncItemView(3, mSyncConfigurationPrefHelper.isSettingEnabled("music.sync"));
		addSyncItemView(4, mSyncConfigurationPrefHelper.isSettingEnabled("document.sync"));
		addSyncItemView(5, mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync"));
		addSyncItemView(6, mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync"));
		if (enabledContainer.getChildCount() == 0) {
			enabledHeader.setVisibility(View.GONE);
		} else {
			enabledHeader.setVisibility(View.VISIBLE);
		}
		if (disabledContainer.getChildCount() == 0) {
			disabledHeader.setVisibility(View.GONE);
		} else {
			disabledHeader.setVisibility(View.VISIBLE);
		}
	}

	private void addSyncItemView(int snapshotPos, boolean enabled) {
		// GONE cards join neither container, so updateSnapshotVisibility must run before this, or
		// disabled categories would appear.
		if (snapshotViews[snapshotPos].getVisibility() == View.VISIBLE) {
			if (enabled) {
				enabledContainer.addView(snapshotViews[snapshotPos]);
			} else {
				disabledContainer.addView(snapshotViews[snapshotPos]);
			}
		}
	}

	/**
	 * Can only hide a card and never makes one visible again; a null card is skipped.
	 */
	private void setSnapshotVisibility(int index, boolean visible) {
		if (snapshotViews[index] != null && !visible) {
			snapshotViews[index].setVisibility(View.GONE);
		}
	}

	/**
	 * Continues the initial population of the slides and the local checks once the initial server request is
	 * completed.
	 */
	public final void initServerRequests() {
		// Nothing happens without an activity or without a parked inflater. The parked inflater is
		// the sign that onCreateView deferred the population, so a second call finds it null and
		// does nothing.
		if (getActivity() != null) {
			mLog.debug("SlidesHomeScreenFragment", "initServerRequests.called");

			if (pendingInflater != null) {
				pendingView.setVisibility(View.VISIBLE);

				// updateSnapshotVisibility already sets GONE for disabled categories; the
				// setSnapshotVisibility calls repeat only that hiding step.
				updateSnapshotVisibility();
				setSnapshotVisibility(1, mApiConfigManager.isPhotosEnabled());
				setSnapshotVisibility(2, mApiConfigManager.isVideosEnabled());
				setSnapshotVisibility(3, mApiConfigManager.isMusicEnabled());
				setSnapshotVisibility(4, mApiConfigManager.isDocumentsEnabled());
				setSnapshotVisibility(0, mApiConfigManager.isContactsEnabled());
				setSnapshotVisibility(6, mApiConfigManager.isCallsEnabled());
				setSnapshotVisibility(5, mApiConfigManager.isMessagesEnabled());

				LayoutInflater inflater = pendingInflater;
				View view = pendingView;

				populateSlides(inflater);
				updateLastBackupTime(false);
				scheduleContactsRefresh();

				// Uses the globalBackupStatus computed in onCreateView and the current
				// pendingRefresh flag.
				updatePendingStatusLine(globalBackupStatus, pendingRefresh);
				// Remove the cached layout inflater
				pendingInflater = null;
				pendingView = null;

				// Set last, so refreshHomeSlides and onResume start acting only after the slides
				// exist.
				initFinished = true;
			} else {
				mLog.debug("SlidesHomeScreenFragment", "mLayoutInflater is null");
			}
		}
	}

	public final boolean isInitFinished() {
		return initFinished;
	}

	/**
	 * Inflates a fresh card for a slot and gives it resID as its view id. A typeIconId of -1 means
	 * no type icon. The title is null when the fragment is detached.
	 */
	private void configureSnapshot(final LayoutInflater inflater, int index, int resID, int iconID,
								   int typeIconId, int titleID, boolean clickEnabled) {
		snapshotViews[index] = ((SnapshotView) inflater.inflate(R.layout.slides_home_screen_fragment_00e3, null));
		snapshotViews[index].setVisibleIconIds(defaultIconIds);
		snapshotViews[index].setId(resID);
		snapshotViews[index].setIconResource(iconID);
		if (typeIconId != -1) {
			snapshotViews[index].setTypeIcon(typeIconId);
		}
		snapshotViews[index].setTitle(getActivity() != null ? getActivity().getString(titleID) : null);
		snapshotViews[index].setClickEnabled(clickEnabled);
	}

	/**
	 * Fills slots 1 to 4 only. Adapters live in fragment-level arrays that survive view
	 * recreation, so on a later onCreateView an existing adapter is reattached to the new
	 * SlidesView instead of being rebuilt.
	 */
	@SuppressWarnings("deprecation")
	private void populateSlides(LayoutInflater mLayoutInflater) {
		// Populate the pictures, videos, audios and documents slides
		if (listQueries != null) {
			for (int i = 1; i <= 4; i++) {
				SlidesView slidesView = (SlidesView) snapshotViews[i].findViewById(R.id.slides_view_032e);
				// Avoid recreation of the slide adapters if they are already created
				if (slidesAdapters[i] == null) {
					slidesAdapters[i] = mSlidesViewAdapterFactory.create(this, this, slidesView, listQueries[i], false);
					// On tablets each new adapter gets a footer with a category label. The
					// documents slot gets the footer with no label set.
					if (tabletLayout) {
						SlidesViewAdapter<DescriptionItem> adapter = slidesAdapters[i];
						// adapter and tmpAdapter point to the same adapter object.
						SlidesViewAdapter<DescriptionItem> tmpAdapter = slidesAdapters[i];
						SnapshotView tmpSnapshotView = snapshotViews[i];
						ListQueryDto tmpListQueryDto = listQueries[i];
						View foldersHeaderView = mLayoutInflater.inflate(R.layout.slides_home_screen_fragment_00db, tmpSnapshotView, false);
						TextView slideCategory = (TextView) foldersHeaderView.findViewById(R.id.title);
						if ("PICTURE".equals(tmpListQueryDto.getTypeOfItem())) {
							slideCategory.setText(R.string.tab_all_photos);
						} else if ("MOVIE".equals(tmpListQueryDto.getTypeOfItem())) {
							slideCategory.setText(R.string.tab_all_videos);
						} else if ("SONG".equals(tmpListQueryDto.getTypeOfItem())) {
							slideCategory.setText(R.string.tab_all_songs);
						}
						// When the adapter's visitor is a CachableDescriptionVisitor, the footer
						// area gets a square placeholder bitmap whose side comes from a dimension
						// resource and which is filled with one color.
						if (tmpAdapter.getVisitor() instanceof CachableDescriptionVisitor) {
							Resources res = getActivity().getResources();
							int resolution = res.getDimensionPixelSize(R.dimen.dimen_003a);
							Bitmap placeholder = Bitmap.createBitmap(resolution, resolution,
									Bitmap.Config.ARGB_8888);
							placeholder.eraseColor(res.getColor(R.color.color_0085));
							foldersHeaderView.findViewById(R.id.id_0301)
									.setBackgroundDrawable(new BitmapDrawable(res, placeholder));
						}
						adapter.setFooterView(foldersHeaderView);
					}

					// Each visitor is tied to its slot's adapter; onItemClick and applyItemUpdate
					// pick it by the same slot index.
					filesVisitors[i] = mDescriptionFilesVisitorFactory.createVisitor(this, 1,
							-1, slidesAdapters[i]);
				} else {
					slidesAdapters[i].attach(this, slidesView);
				}
				// Applied on every pass, to new and reattached adapters alike.
				slidesAdapters[i].setLimit(10);
				slidesView.setOnItemClickListener(this);
				snapshotViews[i].setSlidesAdapter(slidesAdapters[i]);
			}
			// Only the videos adapter, slot 2, runs in grid mode.
			slidesAdapters[2].enableGridMode(true);
			// Rebuilt after the adapters are in place, using the visibility that callers set
			// before this method.
			refreshSyncContainers();
		}
		if (newSharesFragment != null){
			newSharesFragment.showLoadingDialog();
		}

		// Starting the background 'Restore Notification Check'
		if (mApiConfigManager.isCloudEnabled()) {
			if (!mPreferencesEndPoint.getBoolean("restore_notif_chk_attempted")) {
				mLog.debug("SlidesHomeScreenFragment", "Starting restore notification check");

				mRestoreNotificationTaskFactory.createRestoreNotificationTask(new RestoreNotificationTaskFactory$Callback() {
					@Override
					public void onTaskCompleted(String resultStatus) {
						mSyncUtils.startInitialBackupIfWaitingForContentCheck();
					}
				}).execute();
			} else {
				mLog.debug("SlidesHomeScreenFragment",
						"Restore notification check already attempted, not starting a new one");
				mSyncUtils.startInitialBackupIfWaitingForContentCheck();
			}
		}
	}

	/**
	 * Used for the messages and call-log slots. An ONLY_CONTAINS local check runs in the
	 * background; when it finishes, a disabled sync setting shows the empty state, and the
	 * backed-up count is always started after that.
	 */
	private void startLocalCheck(final String type, final String key, final int index, int titleId, final int textId,
								 final int iconId) {
		if (getActivity() != null) {
			new LocalDescriptionTask(mLog, mLocalDescriptionChecker, type, LocalDescriptionTask$LocalCheckingType.ONLY_CONTAINS,
					new LocalDescriptionTask$Callback(mLog) {
						@Override
						public void onTaskCompleted(boolean hasLocalItems) {
							// The task may finish after the fragment is detached; getString needs
							// an attached fragment, so the callback stops here instead.
							if (getActivity() == null) {
								return;
							}
							boolean syncEnabled = mSyncConfigurationPrefHelper.isSettingEnabled(key);
							if (!syncEnabled) {
								snapshotViews[index].showEmpty(getString(textId), iconId);
							}
							startMessageCount(hasLocalItems, syncEnabled, true, type, index);
						}
					}).execute();
		}
	}

	/**
	 * Used by checkLocalItems for the media slots. A disabled sync setting shows the empty text.
	 * Otherwise the caption uses the slot adapter's item count, 0 without an adapter, plus the
	 * media status icon; for example, 3 items give getQuantityString(pluralsId, 3, 3).
	 */
	private void startLocalCheckWithIcon(final String type, final String key, final int index, int titleId,
										 final int pluralsId, final int emptyTextId, final int iconId,
										 final boolean clickEnabled) {
		if (getActivity() != null) {
			new LocalDescriptionTask(mLog, mLocalDescriptionChecker, type, LocalDescriptionTask$LocalCheckingType.ONLY_CONTAINS,
					new LocalDescriptionTask$Callback(mLog) {
						@Override
						public void onTaskCompleted(boolean hasLocalItems) {
							if (getActivity() == null) {
								return;
							}
							if (!mSyncConfigurationPrefHelper.isSettingEnabled(key)) {
								snapshotViews[index].showEmpty(getString(emptyTextId), iconId);
							} else {
								int numOfItems = slidesAdapters[index] != null ? slidesAdapters[index].getItemCount() : 0;
								snapshotViews[index].showPlainItem(
										getResources().getQuantityString(pluralsId, numOfItems, numOfItems),
										getMediaBackupStatusIcon(), clickEnabled);
							}
						}
					}).execute();
		}
	}

	/** Counts the backed up messages or call logs and updates their snapshot. */
	private void startMessageCount(final boolean hasLocalItems, final boolean syncEnabled, final boolean showCount,
									final String type, final int index) {
		// Any type other than MESSAGES is stored as the call-log count. The type icon follows
		// mm_backup_status, but only when sync is enabled for that slot and its card exists.
		new MMCountTask(mLog, mMessageManager, mMMCountHandler, new MMCountTask$Callback(mLog, type) {
			@Override
			public void onTaskCompleted(int count) {
				if ("MESSAGES".equals(type)) {
					messagesBackedUpCount = count;
				} else {
					calllogsBackedUpCount = count;
				}
				if (syncEnabled && snapshotViews[index] != null) {
					snapshotViews[index].setTypeIcon(getMessagesBackupStatusIcon());
				}
			}
		}).execute();
	}

	/** Starts the device eligibility check after the first completed backup over Wi-Fi. */
	private void checkDeviceEligibility(SharedPreferences preferences) {
		// Each category status is -1 when all of its sync settings are off, and contacts also
		// needs the contacts feature enabled. The check starts when any status is 2, on a
		// non-tablet device connected to Wi-Fi; for example, photo sync on with backup_status 2 is
		// enough.
		int mediaBackupStatus = !mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync")
				&& !mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync")
				&& !mSyncConfigurationPrefHelper.isSettingEnabled("music.sync")
				&& !mSyncConfigurationPrefHelper.isSettingEnabled("document.sync") ? -1
				: preferences.getInt("backup_status", -1);
		int mmBackupStatus = !mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync")
				&& !mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync") ? -1
				: preferences.getInt("mm_backup_status", -1);
		int contactsBackupStatus = mApiConfigManager.isContactsEnabled()
				&& mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync")
				? preferences.getInt("contacts_backup_status", -1) : -1;
		if ((mediaBackupStatus == 2 || mmBackupStatus == 2 || contactsBackupStatus == 2)
				&& !mApiConfigManager.isTablet() && wifiStatusProvider.isWifiConnected()) {
			// Setting first_wifi_sync makes isFirstWifiSyncPending false, so
			// onSharedPreferenceChanged stops calling this method after the first trigger.
			mPreferencesEndPoint.putBoolean("first_wifi_sync", true);
			Intent intent = new Intent(getActivity().getApplicationContext(), EligibilityCheckService.class);
			intent.setAction("check_eligibility");
			EligibilityCheckService.sendWakefulWork(getActivity().getApplicationContext(), intent);
		}
	}

	/**
	 * Maps backup_status 1 to the running icon and 2 to the done icon; any other value keeps the
	 * default icon. These are the same drawables updateBackupStatusIcon uses.
	 */
	private int getMediaBackupStatusIcon() {
		int icon = R.drawable.ic_00c8;
		switch (mPreferencesEndPoint.getInt("backup_status")) {
			case 1:
				icon = R.drawable.ic_0187;
				break;
			case 2:
				icon = R.drawable.ic_00a0;
				break;
			default:
				break;
		}
		return icon;
	}

	/**
	 * The same mapping as getMediaBackupStatusIcon, but for mm_backup_status, which covers
	 * messages and call logs.
	 */
	private int getMessagesBackupStatusIcon() {
		int icon = R.drawable.ic_00c8;
		switch (mPreferencesEndPoint.getInt("mm_backup_status")) {
			case 1:
				icon = R.drawable.ic_0187;
				break;
			case 2:
				icon = R.drawable.ic_00a0;
				break;
			default:
				break;
		}
		return icon;
	}

	private boolean isFirstWifiSyncPending() {
		return !mPreferencesEndPoint.getBoolean("first_wifi_sync");
	}

	@SuppressLint("StringFormatMatches")
	public final void updateContactsStatus() {
		int pendingCountLocal = 0;
		ContactStats contactStats = loadContactStats();
		if (contactStats != null) {
			String lastSyncTime = contactStats.getLastSyncSuccessTime();
			int totalCount = contactStats.getTotalCount();
			// The time is stored as the decimal text of a long; Long.parseLong throws on any text
			// that is not a number.
			if (lastSyncTime != null && Long.parseLong(lastSyncTime) > 0) {
				long lastBackup = Long.parseLong(lastSyncTime);
				Date backupDate = new Date(lastBackup);
				if (lastBackupDate.before(backupDate)) {
					lastBackupDate = backupDate;
				}
				// Works as a flag: non-zero means a successful sync time exists and the detailed
				// caption below is used.
				pendingCountLocal = 1;
			} else {
				// With no successful sync yet, contacts_backup_status picks the icon. It defaults
				// to 0 when the contacts feature is on and is -1 when the feature is off; -1 falls
				// to the default case, icon 0.
				if (mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync")) {
					int contactState = -1;
					if (mApiConfigManager.isContactsEnabled()) {
						contactState = mPep.getSharedPreferences().getInt("contacts_backup_status", 0);
					}

					int typeIcon;
					switch (contactState) {
						case 0:
							typeIcon = R.drawable.ic_023d;
							break;
						case 1:
							typeIcon = R.drawable.ic_0187;
							break;
						case 2:
						case 3:
							typeIcon = R.drawable.ic_00c8;
							break;
						default:
							typeIcon = 0;
							break;
					}
					String summary = getResources().getQuantityString(R.plurals.plural_0011, totalCount, totalCount);
					snapshotViews[0].showPlainItem(summary, typeIcon, true);
				} else {
					// prompt contacts auto sync not enabled
					String contactSync = getString(R.string.home_slot_contacts);
					snapshotViews[0].showPlainItem(contactSync, R.drawable.ic_018d, true);
				}
			}
			if (pendingCountLocal != 0) {
				int typeIcon;
				String summary;
				// lastSyncStatus "0" gets the done icon, "1" and "2" the default icon, and any
				// other number the running icon. Integer.valueOf throws on text that is not a
				// number.
				switch (Integer.valueOf(contactStats.getLastSyncStatus())) {
					case 0:
						typeIcon = R.drawable.ic_00a0;
						break;
					case 1:
					case 2:
						typeIcon = R.drawable.ic_00c8;
						break;
					default:
						typeIcon = R.drawable.ic_0187;
						break;
				}
				if (mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync")) {
					// Zero contacts and zero pending show the none-backed-up empty state instead
					// of a count.
					if (totalCount == 0 && contactStats.getPendingCount() == 0) {
						summary = String.format(getString(R.string.home_contacts_none_backed_up));
						snapshotViews[0].showEmpty(summary, R.drawable.ic_023d);

					} else {
						// buildCountSummary picks plural_0011 when contacts are pending and
						// plural_0012 otherwise; for example, 120 total with 5 pending formats
						// plural_0011 with 120.
						summary = buildCountSummary(true, R.plurals.plural_0011,
								R.plurals.plural_0012, totalCount,
								contactStats.getPendingCount());
						snapshotViews[0].showPlainItem(summary, typeIcon, true);
					}

				} else {
					// With sync off, a positive total still shows the count.
					if (totalCount > 0) {
						summary = getResources().getQuantityString(
								R.plurals.plural_0012, totalCount, totalCount);
						snapshotViews[0].showPlainItem(summary, R.drawable.ic_00bd, true);
						typeIcon = R.drawable.ic_00bd;
					} else {
						summary = getString(R.string.home_slot_contacts);
						snapshotViews[0].showPlainItem(summary, R.drawable.ic_018d, true);
						typeIcon = R.drawable.ic_00bd;
					}
				}
				// Runs after showPlainItem or showEmpty, so the type icon and title chosen here
				// win over what those calls set.
				snapshotViews[0].setTypeIcon(typeIcon);
				snapshotViews[0].setTitle(summary);
			}
		}
	}

	/**
	 * Safe to call repeatedly: the field is cleared after the first unregister.
	 */
	private void unregisterContactsObserver() {
		if (contentObserver != null) {
			contentObserver.unregister();
			contentObserver = null;
		}
	}

	/**
	 * Drops the old observer first so repeated scheduling never leaves two registered. It needs an
	 * attached activity for the resolver.
	 */
	private void scheduleContactsRefresh() {
		unregisterContactsObserver();
		contentObserver = new ContactsContentObserver(new Handler(), this);
		Dataclasses$DataclassStatistics.scheduleRefresh(getActivity().getContentResolver(), contentObserver);

		// With feature flag M, each non-null Google account also gets a refresh sharing the same
		// observer.
		if (mApiConfigManager.isFeatureFlagM()) {
			googleAccountList = mNabUtil.getGoogleAccount();
			for (String googleAccount : googleAccountList) {
				if (googleAccount != null) {
					Dataclasses$DataclassStatistics.scheduleRefresh(
							getActivity().getContentResolver(), contentObserver, googleAccount);
				}
			}
		}
	}

	/**
	 * Totals come from the statistics cursor, where column 0 is the total and column 1 the pending
	 * count, and the last row wins. The sync time and status come from the per-number contacts
	 * dataclass record. Returns null unless contacts_menu_on_large_screen is set.
	 */
	private ContactStats loadContactStats() {
		ContactStats stats = null;
		Dataclasses$DataclassStatistics tabletStats = null;
		final Cursor cursor = getActivity().getContentResolver().query(Dataclasses$DataclassStatistics.CONTENT_URI,
				ContactsInterface.DATACLASS_PROJECTION, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					pendingCount = cursor.getInt(1);
					totalCount = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}

		if (getResources().getBoolean(R.bool.contacts_menu_on_large_screen)) {
			stats = new ContactStats();
			// With several accounts, each entry overwrites currentMdn and tabletStats, so the
			// entry the HashMap visits last decides. Disabled accounts fall back to the
			// provisioned number on tablets or VZT authorization, and to the device number
			// otherwise.
			if (accountSyncStates != null && accountSyncStates.size() > 0 && mApiConfigManager.isFeatureFlagM()) {
				for (Map.Entry<String, Boolean> entry : accountSyncStates.entrySet()) {
					currentAccountKey = entry.getKey();
					currentAccountEnabled = entry.getValue();
					currentMdn = currentAccountKey;
					if (getActivity() != null && currentAccountEnabled) {
						tabletStats = Dataclasses$DataclassStatistics.getByDataclassName(
								getActivity().getContentResolver(), "contacts", currentMdn);
					} else {
						if (mApiConfigManager.isTablet() || mNabUtil.isAuthorizationTypeVZT()) {
							currentMdn = mNabUtil.getProvisionedMdnFromPreferences();
						} else {
							currentMdn = mNabUtil.getDeviceMdn();
						}

						tabletStats = Dataclasses$DataclassStatistics.getByDataclassName(
								getActivity().getContentResolver(), "contacts", currentMdn);
					}
				}
			} else {
				if (mApiConfigManager.isTablet() || mNabUtil.isAuthorizationTypeVZT()) {
					currentMdn = mNabUtil.getProvisionedMdnFromPreferences();
				} else {
					currentMdn = mNabUtil.getDeviceMdn();
				}

				tabletStats = Dataclasses$DataclassStatistics.getByDataclassName(
						getActivity().getContentResolver(), "contacts", currentMdn);
			}
			// When no record is found, the returned ContactStats has none of these fields set.
			if (tabletStats != null) {
				stats.setLastSyncSuccessTime(String.valueOf(tabletStats.getLastSuccessSyncTime()));
				stats.setLastSyncStatus(String.valueOf(tabletStats.getLastSyncStatus()));
				stats.setPendingCount(pendingCount);
				stats.setTotalCount(totalCount);
			}
		}
		return stats;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void refresh() {

	}

	@Override
	public final String getPageTitle() {
		return null;
	}

	@Override
	public final String getUrl() {
		return null;
	}

	/**
	 * Ignored before initialization and within 1500 ms of the last accepted refresh; Math.abs also
	 * rejects a clock that moved backwards by less than that. For example, an accepted call at
	 * 10000 ms makes a call at 11000 ms a no-op, while one at 11600 ms runs.
	 */
	public final void refreshHomeSlides(boolean allowSync) {
		if (getActivity() != null) {
			if (!initFinished) {
				mLog.debug("SlidesHomeScreenFragment", "mIsInitFinished is false, ignore");
			} else if (Math.abs(System.currentTimeMillis() - lastRefreshTime) < 1500) {
				mLog.debug("SlidesHomeScreenFragment", "try to refresh so frequently, ignore");
			} else {
				mLog.debug("SlidesHomeScreenFragment", "refreshHomeSlides, to refresh, allowedSync: %b", allowSync);
				lastRefreshTime = System.currentTimeMillis();

				// The queries are shared with the adapters, so this flag applies to their next
				// load.
				for (ListQueryDto q : listQueries) {
					if (q != null) {
						q.setSyncAllowed(allowSync);
					}
				}
				// Slots 0 and 5 never hold adapters, so in practice slots 1 to 4 are refreshed.
				for (int i = 0; i < slidesAdapters.length - 1; i++) {// all slides but the last one
					SlidesViewAdapter<DescriptionItem> slidesAdapter = slidesAdapters[i];
					if (slidesAdapter != null) {
						slidesAdapter.refreshList();
					}
				}

				if (newSharesFragment != null){
					// -1 is the same value updateNewShares passes to the shares fragment.
					newSharesFragment.onNewSharesCountChanged(-1);
				}

				// Recomputes the status first so the status line and the last-backup label reflect
				// the latest preferences; the contacts caption is refreshed as well.
				globalBackupStatus = updateBackupStatusIcon(mPreferencesEndPoint.getSharedPreferences());

				updatePendingStatusLine(globalBackupStatus, pendingRefresh);
				updateLastBackupTime(true);
			}
		}
	}

	@Override
	public final QueryDto createQuery(String typeOfItem) {
		ListQueryDto listQuery;
		if ("PICTURE".equals(typeOfItem)) {
			listQuery = listQueries[1];
		} else if ("MOVIE".equals(typeOfItem)) {
			listQuery = listQueries[2];
		} else if ("SONG".equals(typeOfItem)) {
			listQuery = listQueries[3];
		} else if ("DOCUMENT".equals(typeOfItem)) {
			listQuery = listQueries[4];
		} else {
			mLog.debug("SlidesHomeScreenFragment", "getQueryDto, unsupported type: %s", typeOfItem);
			listQuery = null;
		}
		return listQuery;
	}

	@Override
	public final void setRefreshing(boolean refreshing) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Paired with addListener in onCreateView, so no sync-settings callback reaches views that
		// are gone.
		mSyncConfigurationPrefHelper.removeListener(this);
	}

	@Override
	public void onDestroy() {
		// Releases every created adapter, cancels any play-now task, and removes the scanner
		// listener and both content observers. It needs getActivity to still return the activity
		// for the resolver.
		super.onDestroy();
		if (slidesAdapters != null) {
			for (SlidesViewAdapter<DescriptionItem> adapter : slidesAdapters) {
				if (adapter != null) {
					adapter.release();
				}
			}
		}
		cancelPendingTask();
		mLocalMediaScanner.removeOnLocalMediaListener(this);

		// Cancel and remove the observers
		getActivity().getContentResolver().unregisterContentObserver(contactCountObserver);
		unregisterContactsObserver();
	}

	@Override
	public final void onItemClick(SlidesAdapterView<?> adapterView, View view, int position, long id) {
		if ("PICTURE".equals(adapterView.getType())) {
			if (id == 2131558416L) {
				openPictureGrid();
			} else {
				if (!checkItemPermission(slidesAdapters[1].getItemAt(position), 1)) {
					visitItem(slidesAdapters[1].getItemAt(position), filesVisitors[1]);
				}
			}
		} else if ("MOVIE".equals(adapterView.getType())) {
			if (id == 2131558416L) {
				openMovieGrid();
			} else {
				if (!checkItemPermission(slidesAdapters[2].getItemAt(position), 2)) {
					visitItem(slidesAdapters[2].getItemAt(position), filesVisitors[2]);
				}
			}
		} else if ("SONG".equals(adapterView.getType())) {
			if (id == 2131558416L) {
				openMusicViewer();
			} else {
				if (!checkItemPermission(slidesAdapters[3].getItemAt(position), 3)) {
					// For songs, offline mode with no connection attempt reports a network error.
					// Otherwise any earlier play-now task is cancelled and a new one starts at the
					// tapped position in the songs query.
					if (mOfflineModeManager.isAppInOfflineMode() && !mOfflineModeManager.isAppConnectingToServer()) {
						mOfflineModeManager.notifyNetworkError((Exception) null);
					} else {
						cancelPendingTask();
						addCollectionTask = mAddCollectionToPlayNowTaskFactory
								.createTask(this, listQueries[3], false);
						addCollectionTask.startTask(position);
					}
				}
			}
		} else if ("DOCUMENT".equals(adapterView.getType())) {
			if (!checkItemPermission(slidesAdapters[4].getItemAt(position), 4)) {
				visitItem(slidesAdapters[4].getItemAt(position), filesVisitors[4]);
			}

		} else {
			mLog.debug("SlidesHomeScreenFragment", "onItemClick, not supported type: %s", adapterView.getType());
		}
	}

	/**
	 * Returns true when the click is consumed: the item is not permitted, or its transcode update
	 * was started. The slot id comes back through onActionAccepted as user data.
	 */
	private boolean checkItemPermission(DescriptionItem item, int id) {
		boolean result = false; // returns true if it is not permitted or the item has to be transcoded
		// Created on first use and reused for every later click.
		if (permissionController == null) {
			permissionController = new PermissionController(getActivity().getApplicationContext(), mLog);
		}

		PermissionController.PermissionType permission = permissionController
				.getItemPermission(PermissionHelper.getPermissionAction(R.id.menu_item_detail), item, 1);
		if (permission != PermissionController.PermissionType.NOT_PERMITTED) {
			// NOT_TRANSCODED starts an update action with this fragment as listener; the slot
			// number rides along as user data, and onActionAccepted gets it back to choose the
			// visitor.
			if (permission == PermissionController.PermissionType.NOT_TRANSCODED) {
				UpdateItemInfoAction action = mUpdateItemInfoActionFactory.create(getActivity(), item, R.id.menu_item_detail);
				action.setUserData(id);
				action.execute(
						mBundleHelperProvider.get().createDetailsBundle(item, 1,
								item instanceof FolderDescriptionItem, item.getFileType()),
						this);
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Cancels and forgets the task so at most one play-now task is alive; onItemClick and
	 * onDestroy both rely on this.
	 */
	private void cancelPendingTask() {
		if (addCollectionTask != null) {
			addCollectionTask.cancelTask();
			addCollectionTask = null;
		}
	}

	/**
	 * Opens the item through files, using the visitor of the slot it came from.
	 */
	private void visitItem(DescriptionItem item, DescriptionFilesVisitor visitor) {
		files.openDescriptionItem(item, visitor);
	}

	/**
	 * Returning the pending progress string depending on the status
	 */
	final String buildCountSummary(boolean pendingExists, int singleQuantity, int pluralQuantity, int totalCount,
			int pendingCount) {
		// For example, pendingExists true with 3 pending and 10 total formats singleQuantity with
		// 10; with 0 pending, or pendingExists false, pluralQuantity is used.
		return (!pendingExists || pendingCount <= 0) ? getResources().getQuantityString(pluralQuantity, totalCount,
				totalCount) : getResources().getQuantityString(singleQuantity, totalCount, totalCount);
	}

	/**
	 * Public entry that starts the per-slot local check for the four media types; any other type
	 * is only logged.
	 */
	public final void checkLocalItems(String type) {
		if ("PICTURE".equals(type)) {
			startLocalCheckWithIcon(type, "photos.sync", 1, R.string.home_slot_photos, R.plurals.plural_000b, R.string.home_photos_backup_off, R.drawable.ic_023d, true);
		} else if ("MOVIE".equals(type)) {
			startLocalCheckWithIcon(type, "videos.sync", 2, R.string.home_slot_videos, R.plurals.plural_000c, R.string.home_videos_backup_off, R.drawable.ic_023d, true);
		} else if ("SONG".equals(type)) {
			startLocalCheckWithIcon(type, "music.sync", 3, R.string.home_slot_music, R.plurals.plural_000d, R.string.home_music_backup_off, R.drawable.ic_023d, true);
		} else if ("DOCUMENT".equals(type)) {
			startLocalCheckWithIcon(type, "document.sync", 4, R.string.home_slot_documents, R.plurals.plural_000e, R.string.home_documents_backup_off, R.drawable.ic_023d, true);
		} else {
			mLog.debug("SlidesHomeScreenFragment", "not supported type yet: ", type);
		}
	}

	/**
	 * Maps all seven types to their sync setting keys. An unknown type returns false, which
	 * onSnapshotViewClick treats as sync being off.
	 */
	private boolean isSyncEnabledForType(String type) {
		if ("PICTURE".equals(type)) {
			return mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync");
		} else if ("MESSAGES".equals(type)) {
			return mSyncConfigurationPrefHelper.isSettingEnabled("messages.sync");
		} else if ("MOVIE".equals(type)) {
			return mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync");
		} else if ("SONG".equals(type)) {
			return mSyncConfigurationPrefHelper.isSettingEnabled("music.sync");
		} else if ("CALL_LOGS".equals(type)) {
			return mSyncConfigurationPrefHelper.isSettingEnabled("calllogs.sync");
		} else if ("CONTACTS".equals(type)) {
			return mSyncConfigurationPrefHelper.isSettingEnabled("contacts.sync");
		} else if ("DOCUMENT".equals(type)) {
			return mSyncConfigurationPrefHelper.isSettingEnabled("document.sync");
		} else {
			return false;
		}

	}

	@Override
	public final void onSnapshotViewClick(SnapshotView v, final String type) {
		if (getActivity() != null) {
			if (type.equals("CONTACTS")) {
				if (mBaseActivityUtils.isTabletLayout() && !getResources().getBoolean(R.bool.contacts_menu_on_large_screen)) {
					return;
				}
				if (!isSyncEnabledForType(type)) {
					Bundle bundle = new Bundle();
					bundle.putString("adapter_type", type);
					ContactStats contactStats = loadContactStats();
					Intent intent = null;
					if (contactStats != null && contactStats.getTotalCount() > 0) {
						intent = new Intent(getActivity(), ContactsViewPager.class);
					} else {
						intent = new Intent(getActivity(), BackupActionActivity.class);
					}
					intent.putExtras(bundle);
					startActivity(intent);

				} else {
					startActivity(new Intent(getActivity(), ContactsViewPager.class));
				}
				return;
			}

			// For other types, a card that is not selected and whose sync is off leads to the
			// backup action screen for that type instead of the content.
			if (!v.isItemSelected() && !isSyncEnabledForType(type)) {
				Bundle bundle = new Bundle();
				bundle.putString("adapter_type", type);
				Intent intent = new Intent(getActivity(), BackupActionActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putInt("MODE", 1);
			bundle.putString("adapter_type", type);
			if ("PICTURE".equals(type)) {
				openPictureGrid();
			} else if ("MOVIE".equals(type)) {
				openMovieGrid();
			} else if ("SONG".equals(type)) {
				openMusicViewer();
			} else if ("DOCUMENT".equals(type)) {
				// Documents open with the same versionCreated descending sort that onCreate gives
				// the queries, plus their own title and menu.
				bundle.putString("field", "versionCreated");
				bundle.putString("direction", "desc");
				bundle.putString("name", getString(R.string.home_documents_title));
				bundle.putInt("options_menu_res_id", R.menu.document_0015);
				Intent intent = new Intent(getActivity(), GridListViewPager.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if ("MESSAGES".equals(type) || "CALL_LOGS".equals(type)) {
				// Messages and call logs pass the count and sync timestamp last stored in the
				// fields; a count arrives only after MMCountTask finishes, so it can still be 0.
				Intent intent = new Intent(getActivity(), ItemsBackupScreenActivity.class);
				bundle.putInt("mms_items_backedup_count", "MESSAGES".equals(type) ? messagesBackedUpCount
						: calllogsBackedUpCount);
				bundle.putLong("mms_items_timestamp",
						"MESSAGES".equals(type) ? messageLastsync : calllogsLastsync);
				intent.putExtras(bundle);

				startActivity(intent);
			} else {
				mLog.debug("SlidesHomeScreenFragment", "onClick, not supported type: ", type);
			}
		}
	}

	@Override
	public final void showProgress() {
	}

	/**
	 * A stored value of 0 means no sync and leaves lastBackupDate alone; a later time moves it
	 * forward. For example, call logs at 5000 ms and messages at 9000 ms leave 9000 ms. The local
	 * checks for slots 6 and 5 run in the background and update their cards later.
	 */
	private void updateLastBackupTime(boolean updateContacts) {
		if (getActivity() != null) {
			mLog.debug("SlidesHomeScreenFragment", "updateLastBackupTime.called");
			calllogsLastsync = mPreferencesEndPoint.getLong("call_logs_last_sync_key", 0L);
			if (calllogsLastsync != 0L) {
				Date calllogsSyncBackupDate = new Date(calllogsLastsync);
				if (lastBackupDate.before(calllogsSyncBackupDate)) {
					lastBackupDate = calllogsSyncBackupDate;
				}
			}

			startLocalCheck("CALL_LOGS", "calllogs.sync", 6, R.string.home_slot_call_logs, R.string.home_call_logs_backup_off, R.drawable.ic_023d);

			messageLastsync = mPreferencesEndPoint.getLong("message_last_sync_key", 0L);
			if (messageLastsync != 0L) {
				Date messageSyncBackupDate = new Date(messageLastsync);
				if (lastBackupDate.before(messageSyncBackupDate)) {
					lastBackupDate = messageSyncBackupDate;
				}
			}

			startLocalCheck("MESSAGES", "messages.sync", 5, R.string.home_slot_messages, R.string.home_messages_backup_off, R.drawable.ic_023d);

			if (updateContacts) {
				updateContactsStatus();
			}
			// Runs last so the label sees every date gathered above.
			updateLastBackupLabel();
		}
	}

	final void updateLastBackupLabel() {

		// The label is null until onCreateView binds it, and getString needs an attached activity.
		if (getActivity() == null || this.lastBackupLabel == null) {
			return;
		}

		// Cached once a non-zero initial_sync_key is seen; a missing key is checked again on the
		// next call.
		if (firstBackupDate == null) {
			long firstBackupTimeStamp = mPep.getLong("initial_sync_key", 0L);
			if (firstBackupTimeStamp != 0L) {
				firstBackupDate = new Date(firstBackupTimeStamp);
			}

		}

		if (firstBackupDate != null) {
			// The label never shows a date earlier than the first backup; for example,
			// initial_sync_key 7000 ms with nothing newer shows 7000 ms.
			if (lastBackupDate.before(firstBackupDate)) {
				lastBackupDate = firstBackupDate;
			}

		}

		if (!lastBackupDate.equals(epochDate)) {
			lastBackupLabel.setText(getActivity().getString(R.string.home_last_backup_format,
					mConverter.formatDate(lastBackupDate)));

		} else {
			lastBackupLabel.setText(R.string.home_never_backed_up);
		}

	}

	/**
	 * Returns the code documented on globalBackupStatus and sets the matching icon. Before the
	 * icon view exists it returns 3 without reading preferences. Contacts count as -1 when the
	 * contacts feature is off.
	 */
	private int updateBackupStatusIcon(SharedPreferences sp) {
		int returnValue;
		if (backupStatusIcon == null) {
			returnValue = 3;
		} else {
			int mediaBackupStatus = sp.getInt("backup_status", -1);

			int mmBackupStatus = sp.getInt("mm_backup_status", -1);

			int contactsBackupStatus = -1;
			if (mApiConfigManager.isContactsEnabled()) {
				contactsBackupStatus = sp.getInt("contacts_backup_status", -1);
			}
			if (getActivity() != null) {
				// The options menu is rebuilt whenever the status is recomputed.
				getActivity().supportInvalidateOptionsMenu();
			}
			mLog.debug("SlidesHomeScreenFragment",
					"updateBackStatus, mediaBackupStatus: %d, mmBackupStatus: %d, contactsBackupStatus: %d",
					mediaBackupStatus, mmBackupStatus, contactsBackupStatus);

			// Synced
			if (((mediaBackupStatus | mmBackupStatus | contactsBackupStatus) == 2)
					|| ((contactsBackupStatus == 2) && (mmBackupStatus == -1) && (mediaBackupStatus == -1))
					|| ((mediaBackupStatus == 2) && (mmBackupStatus == -1) && (contactsBackupStatus == -1))
					|| ((mmBackupStatus == 2) && (mediaBackupStatus == -1) && (contactsBackupStatus == -1))
					|| ((mmBackupStatus == 2) && (mediaBackupStatus == 2) && (contactsBackupStatus == -1))
					|| ((contactsBackupStatus == 2) && (mediaBackupStatus == 2) && (mmBackupStatus == -1))) {
				backupStatusIcon.setImageResource(R.drawable.ic_00a0);
				// The event is emitted on every recompute that lands in this branch, not only on a
				// change.
				mAppenrich.emitAppEvent("MANUAL_SYNC_COMPLETED");
				returnValue = 2;
			} else if ((mediaBackupStatus == 1)
					|| (mmBackupStatus == 1)
					|| (contactsBackupStatus == 1)) {
				backupStatusIcon.setImageResource(R.drawable.ic_0187);
				returnValue = 1;
			} else {
				// With every status -1 the result is 0. Any other mix that is not synced and not
				// running, such as a 0 or 3, gives 3; both show the default icon.
				if ((mediaBackupStatus == -1)
						&& (mmBackupStatus == -1)
						&& (contactsBackupStatus == -1)) {
					backupStatusIcon.setImageResource(R.drawable.ic_00c8);
					returnValue = 0;
				} else {
					backupStatusIcon.setImageResource(R.drawable.ic_00c8);
					returnValue = 3;
				}

			}
		}
		return returnValue;
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

		mLog.debug("SlidesHomeScreenFragment", "onSharedPreferenceChanged.called, key: %s", key);
		// Changes arrive only while registered, between onResume and onPause, and are still
		// dropped when the activity is stopped; the view updates run on the UI thread.
		if (getActivity() != null && mActivityStateListener != null && !mActivityStateListener.isStopped()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A new call-log or message sync time recomputes the last-backup label without
					// touching contacts.
					if ("call_logs_last_sync_key".equals(key) || "message_last_sync_key".equals(key)) {
						updateLastBackupTime(false);
					}

					// Update the backup status
					if ("backup_status".equals(key)
							|| "mm_backup_status".equals(key)
							|| "contacts_backup_status".equals(key)) {
						globalBackupStatus = updateBackupStatusIcon(sharedPreferences);
						updatePendingStatusLine(globalBackupStatus, pendingRefresh);
						// The eligibility check runs on status changes only until first_wifi_sync
						// is set.
						if (isFirstWifiSyncPending()) {
							checkDeviceEligibility(sharedPreferences);
						}
					}
				}
			});
		}
	}

	/**
	 * The parameters shadow the fields of the same names. The method returns early until
	 * onCreateView has bound all three views.
	 */
	final void updatePendingStatusLine(int globalBackupStatus, boolean pendingRefresh) {
		mLog.debug("SlidesHomeScreenFragment", "updatePendingStatusLine.called, globalBackupStatus: %d", globalBackupStatus);
		if (pendingProgressBar == null || pendingStatusText == null || pendingStatusView == null) {
			return;
		}

		// Running shows "checking" with a progress bar while a sync check is under way, and
		// "backing up" without it otherwise.
		if (globalBackupStatus == 1) { // running
			if (pendingRefresh) {
				pendingProgressBar.setVisibility(View.VISIBLE);
				pendingStatusText.setText(R.string.home_status_checking);
				pendingStatusView.setVisibility(View.VISIBLE);
			} else {
				pendingProgressBar.setVisibility(View.GONE);
				pendingStatusText.setText(R.string.home_status_backing_up);
				pendingStatusView.setVisibility(View.VISIBLE);
			}

		} else {
			pendingProgressBar.setVisibility(View.GONE);
			// Completed starts a background pending check and shows "all backed up" only when
			// nothing is pending; otherwise the line keeps its current text. Statuses 0 and 3 show
			// "all backed up" right away.
			if (globalBackupStatus == 2) {
				new PendingCheckingTask(mLog, mSyncConfigurationPrefHelper, mLocalMediaScanner, mLocalDescriptionChecker,
						new PendingCheckingTask$Callback(mLog) {

					@Override
					public void onTaskCompleted(boolean hasPending) {
						if (!hasPending && pendingStatusText != null && pendingStatusView != null) {
							pendingStatusText.setText(R.string.home_status_all_backed_up);
							pendingStatusView.setVisibility(View.VISIBLE);
						}
					}
				}).execute();
			} else {
				pendingStatusText.setText(R.string.home_status_all_backed_up);
				pendingStatusView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * An index of -1, from missing user data, or one beyond the visitors fails the bounds check
	 * and is logged. Only the detail action opens the item.
	 */
	private void applyItemUpdate(int action, DescriptionItem item, int index) {
		if (index >= 0 && index < filesVisitors.length) {
			if (action == R.id.menu_item_detail) {
				visitItem(item, filesVisitors[index]);
			} else {
				mLog.error("SlidesHomeScreenFragment", "unsupported update action, contextItemId: %d", action);
			}
		} else {
			mLog.error("SlidesHomeScreenFragment", "slidesId: %d", index);
		}
	}

	@Override
	public final boolean onActionAccepted(FileAction result) {
		boolean returnValue = false;
		if (result.getActionType() == 7) {
			if (getActivity() != null) {
				returnValue = true;
				if (result instanceof UpdateItemInfoAction$UpdateAction) {
					UpdateItemInfoAction$UpdateAction updateAction = (UpdateItemInfoAction$UpdateAction) result;
					DescriptionItem item = updateAction.getOldItem();
					int action = updateAction.getMode();
					int index = -1;
					if (updateAction.getExtra() instanceof Integer) {
						index = ((Integer) updateAction.getExtra()).intValue();
					}
					if (item != null) {
						if (item.getLinkFound()) {
							applyItemUpdate(action, item, index);
						} else {
							cacheValidator = mLocalCacheValidatorFactory.create(SlidesHomeScreenFragment.this, action);
							cacheValidator.setTag(Integer.valueOf(index));
							cacheValidator.validate(item);
						}
					}
				}
			}
		}
		return returnValue;
	}

	@Override
	public final boolean onActionRejected(FileAction result) {
		return false;
	}

	@Override
	public final boolean isLoading() {
		// Always reports loading.
		return true;
	}

	@Override
	public final void onValidated(int action, DescriptionItem item, Object userData) {
		// The validator's tag comes back as userData; a tag that is not an Integer skips opening
		// the item, but the validator is still released.
		if (userData instanceof Integer) {
			applyItemUpdate(action, item, ((Integer) userData).intValue());
		}
		cacheValidator = null;
	}

	@Override
	public final void onNotValidated(DescriptionItem item, Object userData) {

		if (getActivity() != null) {

			// Size is in bytes and the limit in KB. For example, 5,242,880 bytes is 5120 KB, which
			// with a 4096 KB limit goes to the batched download; smaller items download in one
			// piece.
			if ((item.getSize() / 1024L) >= mApiConfigManager.getMaxTranscodeSizeKb()) {
				mBaseActivityUtils.downloadInBatches(item);
			} else {
				mBaseActivityUtils.downloadItem(item);
			}
		}

		cacheValidator = null;
	}

	@Override
	public final void onCountsChanged(final LatestMediaLoader.MediaType mediaType, final int pendingCount, final int totalCount) {
		if (getActivity() != null) {
			if (pendingCount >= 0 && totalCount >= 0) {
				if (mediaType == LatestMediaLoader.MediaType.PICTURE) {
					if (mSyncConfigurationPrefHelper.isSettingEnabled("photos.sync")) {
						String captionString;

						// For example, 4 pending with 10 items in the adapter formats plural_000b
						// with 10; 0 pending formats plural_0013 with 10.
						if (pendingCount > 0) {
							int numOfItems = 0;
							if (slidesAdapters != null && slidesAdapters[1] != null) {
								numOfItems = slidesAdapters[1].getItemCount();
							}
							captionString = getResources().getQuantityString(R.plurals.plural_000b, numOfItems, numOfItems);
						} else {
							int numOfItems = 0;
							if (slidesAdapters != null && slidesAdapters[1] != null) {
								numOfItems = slidesAdapters[1].getItemCount();
							}
							captionString = getResources().getQuantityString(R.plurals.plural_0013, numOfItems, numOfItems);
						}

						final String cameraRollCaption = captionString;

						// Update the pictures snapshot
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								snapshotViews[1].setTitle(cameraRollCaption);
								snapshotViews[1].setTypeIcon(getMediaBackupStatusIcon());
							}
						});
					}
				} else if (mediaType == LatestMediaLoader.MediaType.VIDEO) {
					if (mSyncConfigurationPrefHelper.isSettingEnabled("videos.sync")) {
						String captionString;
						if (pendingCount > 0) {
							int numOfItems = 0;
							if (slidesAdapters != null && slidesAdapters[2] != null) {
								numOfItems = slidesAdapters[2].getItemCount();
							}
							captionString = getResources().getQuantityString(R.plurals.plural_000c, numOfItems, numOfItems);
						} else {
							int numOfItems = 0;
							if (slidesAdapters != null && slidesAdapters[2] != null) {
								numOfItems = slidesAdapters[2].getItemCount();
							}
							captionString = getResources().getQuantityString(R.plurals.plural_0014, numOfItems, numOfItems);
						}
						final String videosCaption = captionString;

						// Update the videos snapshot
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								snapshotViews[2].setTitle(videosCaption);
								snapshotViews[2].setTypeIcon(getMediaBackupStatusIcon());
							}
						});
					}
				} else if (mediaType == LatestMediaLoader.MediaType.AUDIO
						&& mSyncConfigurationPrefHelper.isSettingEnabled("music.sync")) {
					String captionString;
					if (pendingCount > 0) {
						int numOfItems = 0;
						if (slidesAdapters != null && slidesAdapters[3] != null) {
							numOfItems = slidesAdapters[3].getItemCount();
						}
						captionString = getResources().getQuantityString(R.plurals.plural_000d, numOfItems, numOfItems);
					} else {
						int numOfItems = 0;
						if (slidesAdapters != null && slidesAdapters[3] != null) {
							numOfItems = slidesAdapters[3].getItemCount();
						}
						captionString = getResources().getQuantityString(R.plurals.plural_0015, numOfItems, numOfItems);
					}
					final String musicCaption = captionString;

					// Update the music snapshot
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							snapshotViews[3].setTitle(musicCaption);
							snapshotViews[3].setTypeIcon(getMediaBackupStatusIcon());
						}
					});
				}
				// Update the backup status icon
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						globalBackupStatus = updateBackupStatusIcon(mPreferencesEndPoint.getSharedPreferences());
					}
				});
				mLog.debug("SlidesHomeScreenFragment", "mediaType: %s, pendingCount: %d, totalCount: %d", mediaType,
						pendingCount, totalCount);
			} else {
				mLog.error("SlidesHomeScreenFragment",
						"count not correct, pendingCount: %d, totalCount: %d", pendingCount, totalCount);
			}
		}
	}

	@Override
	public final void onItemChanged(LatestMediaLoader.MediaType mediaType, DescriptionItem item,
			LocalMediaScanner.MediaModifiedState state) {
	}

	@Override
	public final void onListInserted(LatestMediaLoader.MediaType mediaType, List<DescriptionItem> items) {
	}

	private void openPictureGrid() {
		Bundle bundle = new Bundle();
		bundle.putInt("MODE", 1);
		bundle.putString("adapter_type", "PICTURE");
		Intent intent = new Intent(getActivity(), GridListViewPager.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void openMovieGrid() {
		Bundle bundle = new Bundle();
		bundle.putInt("MODE", 1);
		bundle.putString("adapter_type", "MOVIE");
		Intent intent = new Intent(getActivity(), GridListViewPager.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void openMusicViewer() {
		Intent intent = new Intent(getActivity(), MusicViewPager.class);
		startActivity(intent);
	}

	@Override
	public final boolean onSyncSettingsChanged(List<String> result) {
		refreshSyncContainers();
		return false;
	}

	/**
	 * Writes pendingRefresh on the UI thread, then redraws the status line with the current global
	 * status; the looper thread's start and finish callbacks pass true and false.
	 */
	private void notifyRefreshing(final boolean value) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pendingRefresh = value;
					updatePendingStatusLine(globalBackupStatus, pendingRefresh);
				}
			});
		}
	}

	@Override
	public final void onSyncCheckingStarted() {
		notifyRefreshing(true);
	}

	@Override
	public final void onSyncCheckingFinished() {
		notifyRefreshing(false);
	}

	/**
	 * All three new-shares methods do nothing when the share menu fragment was never embedded.
	 */
	public final void updateNewSharesCount(int count) {
		if (newSharesFragment != null) {
			newSharesFragment.onNewSharesCountChanged(count);
		}
	}

	public final void updateNewShares() {
		if (newSharesFragment != null) {
			newSharesFragment.onNewSharesCountChanged(-1);
		}
	}

	public final void handleNewSharesIntent(Intent intent) {
		if (newSharesFragment != null) {
			newSharesFragment.selectShareFromIntent(intent);
		}
	}

	@Override
	public final void onEmptyList(String type) {
	}

	@Override
	public final void onLoadFailed(String type) {
	}

	@Override
	public final Activity getActivity2() {
		return super.getActivity();
	}

	/** Refreshes the contacts snapshot when the contacts statistics change. */
	static class ContactsContentObserver extends ContentObserver {
		/**
		 * Holds a strong reference to the fragment; scheduleContactsRefresh and onPause unregister
		 * it through unregister.
		 */
		private final SlidesHomeScreenFragment homeScreen;

		public ContactsContentObserver(Handler handler, SlidesHomeScreenFragment homeScreen) {
			super(handler);
			this.homeScreen = homeScreen;
		}

		@Override
		public void onChange(boolean selfChange) {
			Activity activity = homeScreen.getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						homeScreen.updateContactsStatus();
					}
				});
			}
		}

		public void unregister() {
			// Without an attached activity there is no resolver, so the call returns without
			// unregistering.
			Activity activity = homeScreen.getActivity();
			if (activity != null) {
				activity.getContentResolver().unregisterContentObserver(this);
			}
		}
	}

	/** Remembers that the raw contacts changed, so the contacts refresh is scheduled again on resume. */
	static class ContactCountContentObserver extends ContentObserver {
		/**
		 * Set by any raw contacts change; onResume resets it to false after scheduling the
		 * contacts refresh.
		 */
		private boolean changed;

		public ContactCountContentObserver() {
			// The Handler binds to the looper of the thread running the constructor, here the
			// thread running onCreate, so onChange is delivered on that thread.
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			changed = true;
		}
	}


}
