/*
 * Fills a sliding navigation menu with fourteen fixed items, tells the adapter which items are
 * enabled, selected or badged, and turns a click into starting the matching screen and closing the
 * current one. The mode flags come from the arguments and the activity intent in onCreate, which
 * relies on the injection done in onAttach. needsWaitConfig keeps the regular menu empty until
 * onAppModeChanged clears it and posts a refresh. Sign-out goes from a confirmation dialog through
 * an optional contacts backup, either waiting for a running sync's broadcast or starting one. It
 * ends in logOut, which clears the stored tokens and starts the log-out task.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.appenrich.Appenrich;
import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.model.nab.Util.NabUtil;
import com.bridato.syncdrive.android.model.nab.Util.SyncContactsTask;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.model.tv.TVSessionState;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.ContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.StandAloneMainMenuActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity;
import com.bridato.syncdrive.android.ui.gui.activities.TvAuthActivity;
import com.bridato.syncdrive.android.ui.gui.activities.UploadMediaActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.util.NabUiUtils;
import com.bridato.syncdrive.android.ui.util.BaInstalledHelper;
import com.bridato.syncdrive.android.ui.util.LogOutTaskFactory;
import com.slidingmenu.lib.SlidingMenu;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class SlidingMenuFragment extends ListFragment implements Constants,
        FloatingMenuAdapter.FloatingMenuItemInterface, OnAppModeChangedListener {

    /**
     * Set from outside through setSlidingMenu and cleared in onDestroy, so several click branches
     * check it for null first.
     */
    protected SlidingMenu slidingMenu;

    /**
     * Holds the string resource id of the highlighted item, because item ids are the same resource
     * ids used for their labels. It defaults to the home item.
     */
    protected int selectedItemId = R.string.str_0053;

    /**
     * While this is true, the regular (non-standalone) menu enables no item at all. onCreate
     * overwrites the default.
     */
    private boolean needsWaitConfig = true;

    /**
     * All injected fields stay null until onAttach runs application.inject.
     */
    @Inject
    ApiConfigManager mApiConfigManager;
    @Inject
    DialogFactory mDialogFactory;
    @Inject
    OfflineModeManager mOfflineModeManager;
    @Inject
    BaseActivityUtils mBaseActivityUtils;

    @Inject
    TVSessionState mTvSessionState;

    @Inject
    Appenrich mAppenrich;

    @Inject
    ShareStateManager mShareStateManager;

    /**
     * The two argument keys written here are read back in onCreate. wait_for_config only takes
     * effect together with the offline manager's check there.
     */
    public static SlidingMenuFragment newInstance(boolean isStandAloneVersion, boolean needsWaitConfig) {
        Bundle args = new Bundle();
        args.putBoolean("is_stand_alone_version", isStandAloneVersion);
        args.putBoolean("wait_for_config", needsWaitConfig);

        SlidingMenuFragment fragment = new SlidingMenuFragment();
        fragment.setArguments(args);

        return fragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Injection has to happen here, before onCreate, because onCreate already calls
        // mOfflineModeManager.
        InjectedApplication application = (InjectedApplication) activity.getApplication();
        application.inject(this);
    }

    public final void setSlidingMenu(SlidingMenu menu) {
        slidingMenu = menu;
    }

    public final void setSelectedItemId(int id) {
        selectedItemId = id;
    }

    /**
     * When true, isItemEnabled uses its own fixed table and isItemAllowed lets only five items
     * through. The flag is also passed on to every screen that is started.
     */
    private boolean isStandAloneVersion = false;

    /**
     * Taken from the activity intent's is_picker_for_get_content extra. It limits the items to
     * pickerAllowedIds, forwards the started activity's result, and copies the caller's extras.
     */
    private boolean isPickerMode = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
        slidingMenu = null;
    }

    @Inject
    Log mLog;

    @Inject
    NabUtil mNabUtil;

    @Inject
    BaInstalledHelper mBaInstalledHelper;

    @Inject
    AuthenticationStorage mAuthenticationStorage;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Inject
    NabUiUtils mNabUiUtils;

    @Inject
    LogOutTaskFactory mLogOutTaskFactory;

    /**
     * Created for each call to startContactsSync. It is dismissed by ContactSyncReceiver, or
     * otherwise handed to SyncContactsTask.
     */
    Dialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isStandAloneVersion = getArguments().getBoolean("is_stand_alone_version", false);
        }
        if (getArguments() != null) {
            needsWaitConfig = getArguments().getBoolean("wait_for_config", false);
            // Waiting only stays on when both the argument and the offline manager ask for it. For
            // example, an argument of true with needsToWaitForAuth false gives false, and the menu
            // shows at once.
            needsWaitConfig &= mOfflineModeManager.needsToWaitForAuth();
            isPickerMode = getActivity().getIntent().getBooleanExtra(
                    "is_picker_for_get_content", false);
        } else {
            // A fragment with no arguments never waits for the config.
            needsWaitConfig = false;
        }

        // Each item's id is its label's string resource id, and passing this fragment lets the
        // adapter call back isItemEnabled, isItemSelected and getBadgeCount.
        FloatingMenuAdapter adapter = new FloatingMenuAdapter(getActivity().getApplicationContext(),
                LayoutInflater.from(getActivity().getApplicationContext()));
        adapter.addItem(R.string.str_0053, getString(R.string.str_0053), R.drawable.ic_0142, this);
        adapter.addItem(R.string.sliding_menu_shared, getString(R.string.sliding_menu_shared), R.drawable.ic_0143, this);
        adapter.addItem(R.string.str_005a, getString(R.string.str_005a), R.drawable.ic_00a8, this);
        adapter.addItem(R.string.sliding_menu_photos, getString(R.string.sliding_menu_photos), R.drawable.ic_01d3, this);
        adapter.addItem(R.string.sliding_menu_videos, getString(R.string.sliding_menu_videos), R.drawable.ic_0245, this);
        adapter.addItem(R.string.sliding_menu_music, getString(R.string.sliding_menu_music), R.drawable.ic_01ba, this);
        adapter.addItem(R.string.sliding_menu_documents, getString(R.string.sliding_menu_documents), R.drawable.ic_00c1, this);
        adapter.addItem(R.string.sliding_menu_all_files, getString(R.string.sliding_menu_all_files), R.drawable.ic_0135, this);
        adapter.addItem(R.string.sliding_menu_tv_sign_in, getString(R.string.sliding_menu_tv_sign_in), R.drawable.ic_0142, this);
        adapter.addItem(R.string.sliding_menu_tv_sign_out, getString(R.string.sliding_menu_tv_sign_out), R.drawable.ic_0142, this);
        adapter.addItem(R.string.sliding_menu_upload, getString(R.string.sliding_menu_upload), R.drawable.ic_023c, this);
        adapter.addItem(R.string.sliding_menu_tools, getString(R.string.sliding_menu_tools), R.drawable.ic_0232, this);
        adapter.addItem(R.string.sliding_menu_settings, getString(R.string.sliding_menu_settings), R.drawable.ic_01f0, this);
        adapter.addItem(R.string.sliding_menu_sign_out, getString(R.string.sliding_menu_sign_out), R.drawable.ic_019c, this);
        // The visible items are worked out once before the adapter is attached; later opens of the
        // menu and mode changes redo this.
        adapter.refreshVisibleItems();
        setListAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (slidingMenu != null) {
            // The listener is only attached if setSlidingMenu ran before this callback.
            slidingMenu.setOnOpenListener(new SlidingMenuOpenListener(this));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the container's layout parameters are not
        // applied to its root.
        return inflater.inflate(R.layout.sliding_menu_fragment_00df, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        FragmentActivity activity = getActivity();

        if (activity != null) {

            Intent intent = null;
            // The adapter's item id is compared with the int resource ids below. An id of -1 does
            // not match any of them and only closes the menu.
            long clickId = getListAdapter().getItemId(position);
            Bundle bundle = null;

            if (clickId == -1) {
                if (slidingMenu != null) {
                    slidingMenu.showContent();
                }
            } else if (clickId == R.string.str_0053) {
                // Home uses back-press closing, so a main menu activity is backed out of instead
                // of finished.
                intent = isStandAloneVersion ? new Intent(activity, StandAloneMainMenuActivity.class) : new Intent(activity, MainMenuActivity.class);
                closeActivity(activity, true);
                startActivity(intent);
                Appenrich.emitAppEvent("HOMESCREEN_LAUNCH");
            } else if (clickId == R.string.sliding_menu_photos) {
            	
             	// In picker mode the caller's extras come first and the keys below overwrite them.
             	// FLAG_ACTIVITY_FORWARD_RESULT passes the new screen's result on to whoever
             	// started this activity.
             	bundle = buildArguments(activity);
            	bundle.putInt("MODE", 1);
            	bundle.putString("adapter_type", "PICTURE");
            	bundle.putBoolean("is_stand_alone_version", isStandAloneVersion);
            	intent = new Intent(activity, GridListViewPager.class);
            	intent.putExtras(bundle);
            	if (isPickerMode) {
            		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            	}
            	startActivity(intent);
                // The new screen starts before this one closes; on a main menu activity the finish
                // is delayed by 100 ms.
                closeActivity(activity, false);
            } else if (clickId == R.string.sliding_menu_videos) {
            	
            	bundle = buildArguments(activity);
            	bundle.putInt("MODE", 1);
            	bundle.putString("adapter_type", "MOVIE");
            	bundle.putBoolean("is_stand_alone_version", isStandAloneVersion);
            	intent = new Intent(activity, GridListViewPager.class);
            	intent.putExtras(bundle);
            	if (isPickerMode) {
            		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            	}
            	startActivity(intent);
                closeActivity(activity, false);
            } else if (clickId == R.string.sliding_menu_music) {
            	// Music gets only the picker extras, with no MODE or adapter_type.
            	intent = new Intent(activity, MusicViewPager.class);
            	bundle = buildArguments(activity);
            	intent.putExtras(bundle);
            	if (isPickerMode) {
            		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            	}
            	startActivity(intent);
                closeActivity(activity, false);
            } else if (clickId == R.string.sliding_menu_documents) {
            	
            	// Documents are listed by versionCreated, newest first, with their own title and
            	// options menu.
            	bundle = buildArguments(activity);
            	bundle.putInt("MODE", 1);
            	bundle.putString("adapter_type", "DOCUMENT");
            	bundle.putString("field", "versionCreated");
                bundle.putString("direction", "desc");
                bundle.putBoolean("is_stand_alone_version", isStandAloneVersion);
                bundle.putString("name", getString(R.string.title_documents_screen));
                bundle.putInt("options_menu_res_id", R.menu.document_0015);
            	intent = new Intent(activity, GridListViewPager.class);
            	intent.putExtras(bundle);
            	if (isPickerMode) {
            		intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            	}
            	startActivity(intent);
                closeActivity(activity, false);
            } else if (clickId == R.string.sliding_menu_all_files) {
                // All files builds a fresh bundle, so no picker extras or forwarded result are
                // used here.
                bundle = new Bundle();
                bundle.putInt("MODE", 1);
                bundle.putString("adapter_type", "REPOSITORY");
                bundle.putString("name", getString(R.string.title_all_files));
                bundle.putBoolean("is_stand_alone_version", isStandAloneVersion);
                bundle.putInt("options_menu_res_id", R.menu.repository_0041);
                intent = new Intent(activity, ListActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                closeActivity(activity, false);
            } else if (clickId == R.string.sliding_menu_tv_sign_in) {
                // The TV items start at most a PIN screen and close the menu; they do not close
                // the current activity.
                Intent pinActivity = new Intent (activity, TvAuthActivity.class);
                startActivity(pinActivity);
                slidingMenu.toggle();
                ((FloatingMenuAdapter) getListAdapter()).refreshVisibleItems();
            } else if (clickId == R.string.sliding_menu_tv_sign_out) {
                mLog.debug("SlidingMenuFragment", "log out of TV session");
                slidingMenu.toggle();
                ((FloatingMenuAdapter)getListAdapter()).refreshVisibleItems();
                // Signing out of TV only clears the local session flag, which swaps the TV sign-in
                // and sign-out items at the next refresh.
                mTvSessionState.setTVLoggedIn(false);
            } else if (clickId == R.string.str_005a) {
               intent = new Intent(activity, ContactsViewPager.class);
               bundle = new Bundle();
               bundle.putBoolean("is_stand_alone_version", isStandAloneVersion);
               intent.putExtras(bundle);
               startActivity(intent);
               closeActivity(activity, false);
            } else if (clickId == R.string.sliding_menu_settings) {
            	Intent i = new Intent(activity, NabSettingsActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("is_stand_alone_version", isStandAloneVersion);
                i.putExtras(b);
                startActivity(i);
                closeActivity(activity, false);
            } else if (clickId == R.string.sliding_menu_tools) {
                Bundle b = new Bundle();
                intent = new Intent(activity, ToolsActivity.class);
                b.putBoolean("is_stand_alone_version", isStandAloneVersion);
                intent.putExtras(b);
                startActivity(intent);
                closeActivity(activity, false);
            } else if (clickId == R.string.sliding_menu_sign_out) {

               // Yes leads to ContactsSyncLogoutClickListener, and No has no listener, so it only
               // dismisses the dialog.
               DialogDetails details =
                   new DialogDetails(activity, DialogDetails.MessageType.WARNING, getString(
                       R.string.sliding_menu_sign_out), getString(R.string.sign_out_confirm_message),
                       getString(R.string.button_yes), new ContactsSyncLogoutClickListener(this, activity),
                       getString(R.string.button_no), null);
               AlertDialog dialog = DialogFactory.createDialog(details);
               dialog.setOwnerActivity(getActivity());
               dialog.show();
           
            }
            else if (clickId == R.string.sliding_menu_upload) {
                // On large screens, upload opens in a dialog theme as a new task with clear-top
                // and single-top, and the current activity stays open. On other screens the
                // current activity is closed.
                boolean isTablet = mBaseActivityUtils.isLargeScreen();
                intent = new Intent(activity, UploadMediaActivity.class);
                intent.putExtra("use_dialog_theme", isTablet);
                if(isTablet &&slidingMenu != null){
                    slidingMenu.showContent(true);
                }
                if(isTablet){
                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                else {
                    startActivity(intent);
                    closeActivity(activity, false);
                }

            } 
            else if (clickId == R.string.sliding_menu_shared) {
                // Shared opens the grid with the SHARE adapter and no MODE value.
                intent = new Intent(activity, GridListViewPager.class);
                bundle = new Bundle();
                bundle.putString("adapter_type", "SHARE");
                bundle.putBoolean("is_stand_alone_version", isStandAloneVersion);
                intent.putExtras(bundle);
                startActivity(intent);
                closeActivity(activity, false);
            }
        }
    }
  
	/**
	 * The same receiver object is registered in startContactsSync and unregistered in logOut and
	 * showSyncFailureDialog.
	 */
	BroadcastReceiver contactSyncReceiver = new ContactSyncReceiver(this);
    
    /**
     * A status of 1 marks a contact sync as registered. A missing key reads as 0, which means not
     * registered.
     */
    final boolean isContactSyncRegistered() {
        SharedPreferences syncPreferences =
                mPreferencesEndPoint.getSharedPreferences();
        int contactSyncStatus =
                syncPreferences.getInt("contacts_backup_status", 0);
        return contactSyncStatus == 1;
    }

    /**
     * Called at the start of logOut and showSyncFailureDialog, even on paths where the receiver
     * was never registered.
     */
    final void unregisterContactSyncReceiver() {
        mLog.debug("SlidingMenuFragment", " Contact Sync Receiver - Unregistered");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(contactSyncReceiver);
    }

    // Comma separated types of the data classes selected for sync
    String getSelectedDataClasses(Activity activity) {
        // A comma goes before a type only when the builder already holds text, so there is no
        // leading or trailing comma. For example, types A, B, C with A and C selected give "A,C",
        // and none selected gives "".
        final DataClass[] dataClasses =
                DataClass.getDataClasses(activity, mApiConfigManager, mNabUtil, mBaInstalledHelper, mBaseActivityUtils, mAuthenticationStorage);
        StringBuilder selectedDcs = new StringBuilder();
        for (int i = 0; i < dataClasses.length; i++) {
            if (dataClasses[i].selected) {
                if( selectedDcs.length()>0 && i < dataClasses.length){
                    selectedDcs.append(",");
                }
                selectedDcs.append(dataClasses[i].type);
            }
        }
        return selectedDcs.toString();
    }

    // Waits for a running contact sync, or starts one, before logging out
    void startContactsSync(Activity activity, String selectedDcsString) {
        // A new dialog replaces any earlier reference on each call.
        progressDialog = mDialogFactory.createProgressDialog(getActivity(), true, getString(R.string.progress_backing_up_contacts),
                null);
        // With a sync already running, the fragment shows the dialog and waits for the success or
        // failure broadcast. Otherwise SyncContactsTask starts one, and LogoutSyncCallback logs
        // out when it starts or shows the failure dialog when it finishes.
        if (isContactSyncRegistered()) {
            mLog.debug("SlidingMenuFragment", " Contact Sync Receiver - registered");
            progressDialog.show();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sync.contacts.success");
            filter.addAction("com.sync.contacts.failure");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(contactSyncReceiver, filter);
        } else {
            SyncContactsTask syncContactsTask =
                new SyncContactsTask(mLog, activity, mNabUtil,
                    new LogoutSyncCallback(this, activity, selectedDcsString), progressDialog,
                    mApiConfigManager);
            syncContactsTask.execute();
        }
    }

    // Clears the stored tokens and starts the log out
    void logOut(Activity activity, String selectedDcsString) {
        // Unregistering first stops a late success broadcast from calling logOut a second time.
        unregisterContactSyncReceiver();
        SharedPreferences chPrefs = activity.getSharedPreferences("ch_prefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = chPrefs.edit();
        // The tokens are cleared and the logout flag and chosen data classes are written with
        // commit, which writes synchronously before the cloud account is removed and the task
        // runs.
        editor.putString("sl_token", null);
        editor.putString("refresh_token", null);
        editor.putBoolean("logout", true);
        editor.putString("selected_dataclasses", selectedDcsString);
        editor.commit();
        mNabUiUtils.removeCloudAccount();
        mLogOutTaskFactory.createLogOutTaskWithoutExit(activity, false, null, false).execute();
    }

	/**
	 * Shown when the contacts backup fails. Yes logs out anyway with the same data classes, and No
	 * leaves the user signed in.
	 */
	protected final void showSyncFailureDialog(Activity activity, String selectedDcs) {
		unregisterContactSyncReceiver();

        DialogDetails details =
                new DialogDetails(activity, DialogDetails.MessageType.WARNING, getString(
                        R.string.sliding_menu_sign_out), getString(R.string.sign_out_backup_failed_message),
                        getString(R.string.button_yes), new LogoutClickListener(this, activity, selectedDcs),
                        getString(R.string.button_no), null);

        AlertDialog dialog = DialogFactory.createDialog(details);
        dialog.setOwnerActivity(getActivity());
        dialog.show();
	}

	/**
	 * Outside picker mode this returns an empty bundle. In picker mode it copies the calling
	 * intent's extras except show_drawer_menu.
	 */
	private Bundle buildArguments( Activity activity ) {
		Bundle bundle = new Bundle();
		if (isPickerMode) {
			Bundle intentBundle = activity.getIntent().getExtras();
			if (intentBundle != null) {
				bundle.putAll(intentBundle);
			}
		}
		if (isPickerMode)
			bundle.remove("show_drawer_menu");
		return bundle;
	}
	
	/**
	 * In standalone mode a fixed list applies: shared needs menu_photos_enabled, tools needs the
	 * cloud enabled, and sign-out appears only when nab_menu_enabled is true. The TV items and
	 * upload are never enabled there. In regular mode each item is checked against the config, but
	 * only once needsWaitConfig is false. Picker mode then also requires the item to be in
	 * pickerAllowedIds; for example, an enabled all-files item is hidden in picker mode.
	 */
	@Override
	public final boolean isItemEnabled( int menuItem ) {
		boolean isPickerAllowed = true;
		boolean isEnabled = false;
		if (isStandAloneVersion) {
			boolean isNabEnabled = getResources().getBoolean(R.bool.nab_menu_enabled);
			if (isNabEnabled) {
				isEnabled = menuItem == R.string.str_0053 || (menuItem == R.string.sliding_menu_shared && getResources().getBoolean(R.bool.menu_photos_enabled))
						|| menuItem == R.string.sliding_menu_photos
						|| menuItem == R.string.sliding_menu_videos
						|| menuItem == R.string.sliding_menu_music
						|| menuItem == R.string.sliding_menu_documents
						|| menuItem == R.string.sliding_menu_all_files
						|| menuItem == R.string.str_005a
						|| menuItem == R.string.sliding_menu_settings
						|| (menuItem == R.string.sliding_menu_tools && mApiConfigManager.isCloudEnabled())
						|| menuItem == R.string.sliding_menu_sign_out
						;
			} else {
				isEnabled = menuItem == R.string.str_0053 || (menuItem == R.string.sliding_menu_shared && getResources().getBoolean(R.bool.menu_photos_enabled))
						|| menuItem == R.string.sliding_menu_photos
						|| menuItem == R.string.sliding_menu_videos
						|| menuItem == R.string.sliding_menu_music
						|| menuItem == R.string.sliding_menu_documents
						|| menuItem == R.string.sliding_menu_all_files
						|| menuItem == R.string.str_005a
						|| menuItem == R.string.sliding_menu_settings
						|| (menuItem == R.string.sliding_menu_tools && mApiConfigManager.isCloudEnabled())
						;
			}
		} else {
			// Every item is disabled until onAppModeChanged reports a full sync.
			if (needsWaitConfig) {
				isEnabled = false;
				if (mLog != null) {
					mLog.debug("SlidingMenuFragment", "needsWaitConfig is true");
				}
			} else if (menuItem == R.string.str_0053) {
                isEnabled = !mApiConfigManager.isRestricted();
            } else if (menuItem == R.string.sliding_menu_shared) {
                isEnabled = mApiConfigManager.isShareMenuEnabled();
            } else if (menuItem == R.string.sliding_menu_photos) {
                  isEnabled = mApiConfigManager.isVideosEnabled();
            } else if (menuItem == R.string.sliding_menu_videos) {
                isEnabled = mApiConfigManager.isMusicEnabled();
            } else if (menuItem == R.string.sliding_menu_music) {
                isEnabled = mApiConfigManager.isDocumentsEnabled();
            } else if (menuItem == R.string.sliding_menu_documents) {
                isEnabled = !mApiConfigManager.isRestricted();
            } else if (menuItem == R.string.sliding_menu_all_files) {
                isEnabled = mApiConfigManager.isRepositoryEnabled();
            } else if (menuItem == R.string.sliding_menu_tv_sign_in) {
                // When TV sign-in is enabled, exactly one of the sign-in and sign-out items
                // passes, depending on the session state.
                isEnabled = mApiConfigManager.isTvSignInEnabled() && !mTvSessionState.isTVLoggedIn();
            } else if (menuItem == R.string.sliding_menu_tv_sign_out) {
                isEnabled = mApiConfigManager.isTvSignInEnabled() && mTvSessionState.isTVLoggedIn();
            } else if (menuItem == R.string.str_005a) {
                // Because the last term needs the contacts_menu_on_large_screen resource to be
                // true, the middle term is then always true. So this reduces to contacts being
                // enabled and that resource being true, whatever the screen size.
                isEnabled = mApiConfigManager.isContactsEnabled()
                        && !(mBaseActivityUtils.isLargeScreen() && !getResources().getBoolean(R.bool.contacts_menu_on_large_screen))
                        && getActivity().getResources().getBoolean(R.bool.contacts_menu_on_large_screen);
            } else if (menuItem == R.string.sliding_menu_settings) {
                isEnabled = !mApiConfigManager.isRestricted();
            } else if (menuItem == R.string.sliding_menu_tools) {
                isEnabled = mApiConfigManager.isCloudEnabled();
            } else if (menuItem == R.string.sliding_menu_sign_out) {
                // Sign-out needs nab_logout_enabled, and then either a large screen or no active
                // TV session.
                isEnabled = (getResources().getBoolean(R.bool.nab_logout_enabled) && mBaseActivityUtils.isLargeScreen()) ||
                        (getResources().getBoolean(R.bool.nab_logout_enabled) && !mTvSessionState.isTVLoggedIn());
            } else if (menuItem == R.string.sliding_menu_upload) {
                  isEnabled = getResources().getBoolean(R.bool.menu_merge_accounts_enabled) && !mApiConfigManager.isRestricted();
            }
		}
		// Picker mode narrows whatever was enabled above; it never enables an item.
		if (isPickerMode) {
			isPickerAllowed = pickerAllowedIds.contains(menuItem);
		}
		return isEnabled && isPickerAllowed;
	}
	
	/**
	 * Exactly one item id, selectedItemId, reports as selected.
	 */
	@Override
	public final boolean isItemSelected( int menuItem ) {
		return menuItem == selectedItemId;
	}
	
	/**
	 * Only a full sync clears the wait. The refresh is posted to the handler, so it runs on the
	 * handler's looper thread rather than the caller's.
	 */
	@Override
	public final void onAppModeChanged(Constants.AuthResponseStage authReponseStage, boolean authIsFullSync) {
	    if (mLog != null) {
	        mLog.debug("SlidingMenuFragment", "onAppModeChanged, authReponseStage: %s, clientConfigLoaded: %b", authReponseStage, authIsFullSync);
	    }
		if (authIsFullSync) {
			needsWaitConfig = false;
			handler.post(new RefreshListAdapterRunnable(this));
		}
	}
	
    /**
     * In regular mode every item is allowed. In standalone mode only home, contacts, tools,
     * settings and sign-out are allowed.
     */
    @Override
    public final boolean isItemAllowed( int menuItem ) {
      return !isStandAloneVersion
              || menuItem == R.string.str_0053
              || menuItem == R.string.str_005a
              || menuItem == R.string.sliding_menu_tools
              || menuItem == R.string.sliding_menu_settings
              || menuItem == R.string.sliding_menu_sign_out;
    }
    
    // Menu items offered while picking content for another app
    private static final Set<Integer> pickerAllowedIds = new HashSet<Integer>();
    
    static {
    	// Only the four media screens, which pass the picker extras and forward their result, are
    	// offered in picker mode.
    	pickerAllowedIds.add(R.string.sliding_menu_photos);
    	pickerAllowedIds.add(R.string.sliding_menu_videos);
    	pickerAllowedIds.add(R.string.sliding_menu_music);
    	pickerAllowedIds.add(R.string.sliding_menu_documents);
    }
    
    /**
     * Bound to the looper of the thread that creates the fragment.
     */
    private Handler handler = new Handler();
    
    /**
     * One runnable is reused for every delayed close, so a second close posted before the first
     * runs replaces the activity it will finish.
     */
    private ActivityRunnable activityRunnable = new ActivityRunnable();
    
	/**
	 * A main menu activity is either backed out of at once or finished 100 ms later through the
	 * handler; any other activity is finished immediately.
	 */
	private void closeActivity(Activity activity, boolean UseBackPress ) {
		if (activity instanceof MainMenuActivity || activity instanceof StandAloneMainMenuActivity) {
			if (UseBackPress) {
				activity.onBackPressed();
				return;
			}
			activityRunnable.activity = activity;
			handler.postDelayed(activityRunnable, 100);
		} else {
			activity.finish();
		}
    }

	/**
	 * Off by default; while it is false, getBadgeCount always returns -1.
	 */
	private boolean showShareCount = false;
	
	public final void setShowShareCount(boolean showShareCount) {
		this.showShareCount = showShareCount;
	}

	/**
	 * Returns -1 unless the share badge is on, sharing is enabled and the stored share info has
	 * new_shares_count. For example, a stored count of 3 returns 3.
	 */
	@Override
	public final int getBadgeCount(int itemId) {
		int result = -1;
		if (showShareCount && itemId == R.string.sliding_menu_shared) {
	        boolean isShareEnabled = mApiConfigManager.isShareMenuEnabled();
	        if (isShareEnabled) {
    			Bundle bundle = mShareStateManager.loadShareInfo();
    			if (bundle != null) {
    				if( bundle.containsKey("new_shares_count") ) {
    					result = bundle.getInt("new_shares_count", -1);
    				}
    			}
	        }
		}
		return result;
	}
	
	
	/**
	 * Skips adapters of any other type; RefreshListAdapterRunnable calls this after a mode change.
	 */
	public final void refreshListAdapter() {
		ListAdapter listAdapter = getListAdapter();
		if (listAdapter instanceof FloatingMenuAdapter) {
			((FloatingMenuAdapter)listAdapter).refreshVisibleItems();
		}
	}

	/** Finishes the activity it is given, when the handler runs it. */
	private static final class ActivityRunnable implements Runnable {
		/**
		 * Set by closeActivity just before the runnable is posted.
		 */
		Activity activity;

		@Override
		public void run() {
			// The field is cleared after finishing, so a run with no new activity set does
			// nothing.
			if (activity != null) {
				activity.finish();
				activity = null;
			}
		}
	}
}
