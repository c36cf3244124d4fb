/*
 * Hosts a DataViewFragment list whose settings come from intent extras: plain extras on a normal
 * launch, or the SearchManager.APP_DATA bundle on a search intent. onCreate reads mode, name and
 * adapter type, sets the title and the drawer, and adds the fragment built by createFragment.
 * Loading is deferred while mWaitForAuth is set. After that it is driven by onResume, by
 * setUpViews after authentication and by refreshViews. replaceFragment swaps in a new fragment
 * from a bundle and rewrites the intent extras, so later searches, action tags and saved state use
 * the new settings. The PagingActivity methods return fixed values.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment$FragmentRefreshRequest;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.R;

public class ListActivity extends AbstractLauncherActivity implements Constants, PagingActivity {

    /**
     * A mode of 2 selects the upload drawer menu and upload view; any other value makes the
     * fragment track data-change timestamps instead.
     */
    protected int mode;
    protected String adapterType = null;
    /**
     * Stays null if the activity exited early or the layout has no fragment container, which is
     * why callers check it.
     */
    protected AbstractDataFragment<DescriptionItem> fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the app is exiting, setup is skipped entirely and the fragment stays null.
        if (!getExited()) {
            setContentView(R.layout.dashboard_end_user);
            String name;
            Intent i = getIntent();
            // Search intents carry the values in the APP_DATA bundle that onSearchRequested
            // filled; other launches read top-level extras.
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
                mode = i.getBundleExtra(SearchManager.APP_DATA).getInt("MODE");
                name = i.getBundleExtra(SearchManager.APP_DATA).getString("name");
                adapterType = i.getBundleExtra(SearchManager.APP_DATA).getString("adapter_type");
            } else {
                mode = i.getExtras().getInt("MODE");
                name = i.getExtras().getString("name");
                adapterType = i.getExtras().getString("adapter_type");
            }

            setActionBarTitle(((SyncDrive) getApplication()).getDisplayName(name));

            if ("DOCUMENT".equals(adapterType)) {
                enableSlidingMenu(R.string.sliding_menu_documents);
            } else if ("ALL".equals(adapterType) || "REPOSITORY".equals(adapterType)) {
                enableSlidingMenu(R.string.sliding_menu_all_files);
            } else if ("FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(adapterType)) {
                // The folder-picker type gets no drawer; the action bar gets an up arrow and a
                // title built by formatting the hint into the "specific" string.
                ActionBar actionBar = getSupportActionBar();
                if (hasActionBar()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setLogo(R.drawable.ic_dashboard_action_back);
                    String filesText = getString(R.string.my_files_specific);
                    String fileName = getString(R.string.select_folder_hint);
                    actionBar.setTitle(String.format(filesText, fileName));
                }
            } else {
                enableSlidingMenu(-1);
            }

            if (findViewById(R.id.fragment_container) != null) {
                // Fragment settings are read from the top-level extras even on a search intent,
                // while mode, name and type came from APP_DATA.
                fragment = createFragment(i.getExtras());
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
                mUIInitialised = true;
            }
        }
    }

    @Override
    protected void enableSlidingMenu(int menuId) {
        // A get-content picker never gets a drawer.
        if (!getIntent().getBooleanExtra("is_picker_for_get_content", false)) {
            // Mode 2 overrides the requested menu; for example, DOCUMENT with mode 2 gets
            // sliding_menu_upload.
            int drawerResId = mode == 2 ? R.string.sliding_menu_upload : menuId;
            super.enableSlidingMenu(drawerResId);
        }
    }

    private AbstractDataFragment<DescriptionItem> createFragment(Bundle settingsBundle) {
        Bundle arguments = new Bundle();
        arguments.putString("adapter_type", adapterType);
        // While authentication is pending the fragment does not load on creation; it loads later
        // through refreshFragment.
        arguments.putBoolean("auto_init_data_on_create", !mWaitForAuth);
        arguments.putString("item_type", settingsBundle.getString("item_type"));
        arguments.putByte("fragment_item_type",
                settingsBundle.getByte("fragment_item_type", (byte) 0));
        arguments.putByte("adapter_view_mode", (byte) 0);
        arguments.putInt("MODE", mode);
        arguments.putBoolean("show_header_view", false);
        arguments.putString("query", settingsBundle.getString("query"));
        // The optional strings are copied only when non-empty, so the fragment sees a missing key
        // rather than an empty value.
        String collectionName = settingsBundle.getString("collection_name");
        if (!TextUtils.isEmpty(collectionName)) {
            arguments.putString("collection_name", collectionName);
        }
        String fieldName = settingsBundle.getString("field");
        if (!TextUtils.isEmpty(fieldName)) {
            arguments.putString("field", fieldName);
        }
        String direction = settingsBundle.getString("direction");
        if (!TextUtils.isEmpty(direction)) {
            arguments.putString("direction", direction);
        }
        String myFilesPath = settingsBundle.getString("myfiles_path");
        if (!TextUtils.isEmpty(myFilesPath)) {
            arguments.putString("myfiles_path", myFilesPath);
        }
        String repository = settingsBundle.getString("repository");
        if (!TextUtils.isEmpty(repository)) {
            arguments.putString("repository", repository);
        }
        // 0 means no custom options menu, and the key is then left out.
        int optionsMenuResId = settingsBundle.getInt("options_menu_res_id", 0);
        if (optionsMenuResId != 0) {
            arguments.putInt("options_menu_res_id", optionsMenuResId);
        }
        if (mode == 2) {
            arguments.putBoolean("show_upload_view", true);
        } else {
            // Outside upload mode the fragment is given the delete, favorite and upload change
            // types to watch.
            arguments.putStringArray("data_change_type_key", new String[]{"data_change_type_delete_timestamp",
                    "data_change_type_favorite_timestamp", "data_change_type_upload_timestamp"});
        }
        arguments.putBoolean("is_picker", settingsBundle.getBoolean("is_picker", false));
        arguments.putBoolean("is_picker_for_sharing", settingsBundle.getBoolean("is_picker_for_sharing", false));
        arguments.putBoolean("is_picker_for_get_content", settingsBundle.getBoolean("is_picker_for_get_content", false));
        DataViewFragment fragment = new DataViewFragment();
        // The activity is the fragment's paging listener, so the stubbed paging methods below are
        // what the fragment gets back.
        fragment.setPagingListener(this);
        fragment.setArguments(arguments);
        fragment.setMenuVisibility(true);
        return fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ("ALL".equals(adapterType) || "REPOSITORY".equals(adapterType)) {
            mClientAnalytics.trackState("AllFiles");
        }
        // The list reloads on resume only once authentication is no longer pending; until then a
        // progress dialog is shown instead.
        if (fragment != null && !mWaitForAuth) {
            fragment.refresh(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
        if (mWaitForAuth) {
            displayProgressDialog();
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onSearchRequested() {
        // Search starts only when a fragment exists and the search item is shown; returning false
        // means no search was started.
        if (fragment != null && isShowSearchMenuItem()) {
            mBaseActivityUtils.setSearchInProgress(true);
            Bundle bundle;
            Intent i = getIntent();
            // A repeated search copies APP_DATA with first_search false; a first search copies the
            // plain extras, or an empty bundle, with first_search true.
            if (Intent.ACTION_SEARCH.equals(i.getAction())) {
                bundle = new Bundle(i.getBundleExtra(SearchManager.APP_DATA));
                bundle.putBoolean("first_search", false);
            } else {
                if (getIntent().getExtras() != null) {
                    bundle = new Bundle(getIntent().getExtras());
                } else {
                    bundle = new Bundle();
                }
                bundle.putBoolean("first_search", true);
            }
            bundle.putString("search_query_type", fragment.getSearchQueryType());
            bundle.putInt("MODE", mode);
            // The class name lets the search result be sent back to this activity type.
            bundle.putString("return_search_query_to_activity", getClass().getName());

            SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            sm.setOnCancelListener(new SearchManager.OnCancelListener() {
                public void onCancel() {
                    try {
                        // When mHideBackOption is set, cancelling finishes every activity with
                        // RESULT_OK; otherwise only the fragment's search is cancelled.
                        if (mHideBackOption) {
                            setResult(RESULT_OK, null);
                            finishAllActivities();
                        } else if (fragment != null) {
                            fragment.cancelSearch();
                        }
                    } catch (Exception e) {
                        mLog.errorWithThrowable("ListActivity", "Exception", e);
                    }
                }
            });
            startSearch(null, false, bundle, false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 2 is forwarded only for RESULT_ITEMS_CHANGED, which is also passed on to
        // this activity's caller. Codes 4 and 5 are forwarded for any result, and other codes are
        // not forwarded.
        if (requestCode == 2) {
            switch (resultCode) {
                case PictureViewActivity.RESULT_ITEMS_CHANGED:
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, intent);
                    }
                    setResult(PictureViewActivity.RESULT_ITEMS_CHANGED);
                    break;
                default:
                    break;
            }
        } else if (requestCode == 4 || requestCode == 5) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Paging is handled by the fragment itself: the list answers the paging calls with no title,
     * url or query of its own, and always reports loading.
     */
    public final String getPageTitle() {
        return null;
    }

    @Override
    public final Activity getActivity2() {
        return this;
    }

    @Override
    public final String getUrl() {
        return null;
    }

    @Override
    public final boolean isLoading() {
        return true;
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final void setRefreshing(boolean refreshing) {
    }

    @Override
    public final void showProgress() {
    }

    @Override
    public final QueryDto createQuery(String querySuffix) {
        return null;
    }

    /**
     * mWaitForAuth is cleared only when a fragment exists; without one the flag stays set.
     */
    private void refreshFragment(AbstractDataFragment$FragmentRefreshRequest request) {
        if (fragment != null) {
            fragment.refresh(request);
            mWaitForAuth = false;
        }
    }

    @Override
    protected void setUpViews(AuthResponseStage authResult, boolean authFailedOnOfflineMode) {
        // Full authentication with the UI ready refreshes the existing data. An offline-mode auth
        // failure reloads at most once, because mOfflineModeRefreshed is set first.
        if (mUIInitialised && authResult == AuthResponseStage.ALL_PASS) {
            refreshFragment(AbstractDataFragment$FragmentRefreshRequest.REFRESH_EXISTING);
        } else if (authFailedOnOfflineMode && !mOfflineModeRefreshed) {
            mOfflineModeRefreshed = true;
            refreshFragment(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    @Override
    public String getActionTag() {
        if (getIntent().getBooleanExtra("is_picker_for_get_content", false)) {
            // The empty tag also tells replaceFragment to skip saving state.
            return "";
        }
        // Search intents fall through to the parent's tag.
        if (!Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            if ("REPOSITORY".equals(adapterType) || "ALL".equals(adapterType)) {
                return mIntentActivityManager.getFilesAction();
            } else if ("DOCUMENT".equals(adapterType)) {
                return mIntentActivityManager.getDocumentsAction();
            }
        }
        return super.getActionTag();
    }

    @Override
    public void replaceFragment(Bundle bundle) {
        // The adapter type and intent extras are updated before createFragment and getActionTag
        // run, because both read them.
        adapterType = bundle.getString("adapter_type");
        getIntent().replaceExtras(bundle);
        fragment = createFragment(bundle);
        String name = bundle.getString("name");
        if (TextUtils.isEmpty(name)) {
            name = "";
        }

        // One trailing slash is removed, so "Photos/" becomes "Photos"; a missing name becomes "".
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }

        setActionBarTitle(((SyncDrive) getApplication()).getDisplayName(name));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
        // The new extras are saved under the current action tag unless the tag is empty, as it is
        // for a get-content picker.
        if (mActivityStateHandler != null && !"".equals(getActionTag())) {
            mActivityStateHandler.saveState(getActionTag(), getIntent().getExtras());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key-up; if the fragment's onQueryChanged returns true, the key is
        // consumed and never reaches the activity.
        if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (fragment != null && fragment.onQueryChanged()) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

	@Override
    protected void refreshViews() {
        refreshFragment(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState applicationState) {
        // A get-content picker is accepted in any application state and flags the state to be
        // reset to running.
        if (getIntent().getBooleanExtra("is_picker_for_get_content", false)) {
            mResetAppStateToRunning = true;
            return true;
        } else {
            return super.isApplicationStateValidForActivity(applicationState);
        }
    }
}
