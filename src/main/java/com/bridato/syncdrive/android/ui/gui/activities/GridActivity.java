/*
 * Shows a grid of items in one data fragment, set up from the launching intent's extras or, for a
 * search intent, from its search app-data bundle. onCreate reads the mode, title and adapter type,
 * picks a sliding menu by adapter type, then builds the fragment through createDataFragment.
 * replaceFragment later repeats that build with new extras. The fields adapterType and mode must
 * be set before createDataFragment runs, because it copies them into the fragment's arguments.
 * Resume, authentication, offline, search, back-key and activity-result events are all passed on
 * to that one fragment, and the PagingActivity methods return fixed values.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment$FragmentRefreshRequest;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

public class GridActivity extends AbstractLauncherActivity implements Constants, PagingActivity {

    /**
     * The grid fragment now shown. It stays null when setup is skipped or the layout lacks the
     * container, so every method that uses it checks for null first; replaceFragment swaps in a
     * new instance.
     */
    protected AbstractDataFragment<DescriptionItem> dataFragment;
    /**
     * Selects the sliding menu, the action tag and the fragment's adapter. Set in onCreate and
     * reset by replaceFragment.
     */
    protected String adapterType;
    /**
     * Mode value 2 selects the upload sliding menu, the upload view in the fragment and the upload
     * action tag. replaceFragment does not change it, so it keeps the value read in onCreate.
     */
    protected int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When getExited() is true no layout or fragment is created, and dataFragment stays null.
        if (!getExited()){
            setContentView(R.layout.grid_activity_0021);
	        Intent intent = getIntent();
            String name = null;

            // A search intent carries its parameters in the APP_DATA bundle that onSearchRequested
            // builds, not in the top-level extras.
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
                mode = intent.getBundleExtra(SearchManager.APP_DATA).getInt("MODE");
                name = intent.getBundleExtra(SearchManager.APP_DATA).getString("name");
                adapterType = intent.getBundleExtra(SearchManager.APP_DATA).getString("adapter_type");
            } else {
                mode = intent.getExtras().getInt("MODE");
                name = intent.getExtras().getString("name");
                adapterType = intent.getExtras().getString("adapter_type");
            }

            setActionBarTitle(name);

            // For example, "MOVIES_WITH_SPECIFIC_TIMELINE" gives the videos menu; the override
            // below can still replace it with the upload menu.
            if ("PICTURE".equals(adapterType) ||
                    "PICTURES_WITH_SPECIFIC_ALBUM".equals(adapterType) ||
                    "PICTURES_WITH_SPECIFIC_TIMELINE".equals(adapterType)) {
                enableSlidingMenu(R.string.sliding_menu_photos);

            } else if ("MOVIE".equals(adapterType) ||
                    "MOVIES_WITH_SPECIFIC_COLLECTION".equals(adapterType) ||
                    "MOVIES_WITH_SPECIFIC_TIMELINE".equals(adapterType)) {
                enableSlidingMenu(R.string.sliding_menu_videos);

            } else if ("DOCUMENT".equals(adapterType)) {
                enableSlidingMenu(R.string.sliding_menu_documents);

            } else if ("ALL".equals(adapterType) ||
                    "REPOSITORY".equals(adapterType)) {
                enableSlidingMenu(R.string.sliding_menu_all_files);

            } else if ("PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(adapterType) || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(adapterType)) {
                // Selected album and playlist views get an up arrow and a logo instead of a
                // sliding menu.
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setLogo(R.drawable.ic_00c6);
                }
            } else {
                // Unknown adapter types pass -1, which the override still swaps for the upload
                // menu when mode is 2.
                enableSlidingMenu(-1);
            }

            // The fragment is created only when the layout has the container. Setting
            // mUIInitialised lets setUpViews refresh the fragment once authentication passes.
            if (findViewById(R.id.id_007d) != null) {
                dataFragment = createDataFragment(intent.getExtras());
                FragmentManager support_fm = getSupportFragmentManager();
                support_fm.beginTransaction().replace(R.id.id_007d, dataFragment).commit();
                mUIInitialised = true;
            }
        }
    }

    @Override
    protected void enableSlidingMenu(int menuId) {
        // Content pickers get no sliding menu at all. Otherwise mode 2 overrides the given id; for
        // example "PICTURE" with mode 2 gets the upload menu rather than the photos menu.
        if (!getIntent().getBooleanExtra("is_picker_for_get_content", false)) {
            // upload mode always uses its own sliding menu
            super.enableSlidingMenu((mode == 2) ? R.string.sliding_menu_upload : menuId);
        }
    }

    /**
     * Builds a new DataViewFragment each call. It reads the adapterType and mode fields and
     * getIntent(), so callers must update them first.
     */
    private AbstractDataFragment<DescriptionItem> createDataFragment(Bundle extras) {
        AbstractDataFragment<DescriptionItem> result = null;
        Bundle dataFragmentArgs = new Bundle();

        dataFragmentArgs.putString("adapter_type", adapterType);
        dataFragmentArgs.putString("item_type", extras.getString("item_type"));
        dataFragmentArgs.putByte("fragment_item_type",
                extras.getByte("fragment_item_type", (byte) 0));
        // Grid view mode 1 and a hidden header are fixed for every fragment built here.
        dataFragmentArgs.putByte("adapter_view_mode", (byte) 1);
        dataFragmentArgs.putInt("MODE", mode);
        dataFragmentArgs.putString("collection_name", extras.getString("collection_name"));
        dataFragmentArgs.putString("group_description_item_key", extras.getString("group_description_item_key"));
        dataFragmentArgs.putBoolean("show_header_view", false);
        dataFragmentArgs.putString("query", extras.getString("query"));

        // For search intents the date range and field from APP_DATA win over the top-level extras.
        // Empty or null values are left out of the arguments rather than stored.
        String date_range = extras.getString("DATE_RANGE");
        String field = extras.getString("field");
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            date_range = getIntent().getBundleExtra(SearchManager.APP_DATA).getString("DATE_RANGE");
            field = getIntent().getBundleExtra(SearchManager.APP_DATA).getString("field");
        }
        if (!TextUtils.isEmpty(date_range)) {
            dataFragmentArgs.putString("DATE_RANGE", date_range);
        }
        if (!TextUtils.isEmpty(field)) {
            dataFragmentArgs.putString("field", field);
        }
        String direction = extras.getString("direction");
        if (!TextUtils.isEmpty(direction)) {
            dataFragmentArgs.putString("direction", direction);
        }

        String path = extras.getString("myfiles_path");
        if (!TextUtils.isEmpty(path)) {
            dataFragmentArgs.putString("myfiles_path", path);
        }
        String repository = extras.getString("repository");
        if (!TextUtils.isEmpty(repository)) {
            dataFragmentArgs.putString("repository", repository);
        }

        // bundle menu resource id
        if (!mApiConfigManager.isOptionsMenuDisabled()) {
            // The id is passed only when options menus are enabled and it is nonzero, since 0 is
            // the default that means no menu was given.
            final int optionsMenuResId = extras.getInt("options_menu_res_id", 0);
            if (optionsMenuResId != 0) {
	          dataFragmentArgs.putInt("options_menu_res_id", optionsMenuResId);
            }
        }
        // bundle picker param, if any
        dataFragmentArgs.putBoolean("is_picker", extras.getBoolean("is_picker", false));
        dataFragmentArgs.putBoolean("is_picker_for_sharing", extras.getBoolean("is_picker_for_sharing", false));

        dataFragmentArgs.putBoolean("is_picker_for_get_content", extras.getBoolean("is_picker_for_get_content", false));
        // data change types the fragment reacts to
        String[] dataDc_keys = new String[3];
        dataDc_keys[0] = "data_change_type_delete_timestamp";
        dataDc_keys[1] = "data_change_type_favorite_timestamp";
        dataDc_keys[2] = "data_change_type_upload_timestamp";

        dataFragmentArgs.putStringArray("data_change_type_key", dataDc_keys);

        if(mode == 2) {
            // add files upload views
            dataFragmentArgs.putBoolean("show_upload_view", true);
        }

        // Registering this activity as paging listener connects the fragment to the PagingActivity
        // methods below.
        result = new DataViewFragment();
        result.setPagingListener(this);
        result.setArguments(dataFragmentArgs);
        result.setMenuVisibility(true);

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The options menu is rebuilt on every resume. The fragment reloads here only while no
        // authentication is pending; refreshFragment clears mWaitForAuth.
        supportInvalidateOptionsMenu();
        if (this.dataFragment != null && !mWaitForAuth) {
            dataFragment.refresh(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    @Override
    public boolean onSearchRequested() {
        boolean result = false;

        // Search starts only when a fragment exists and the search menu item is shown; otherwise
        // false is returned and nothing happens.
        if (dataFragment != null && isShowSearchMenuItem()) {
            mBaseActivityUtils.setSearchInProgress(true);
            Intent sourceIntent = getIntent();
            Bundle appData = null;

            // A search started from search results copies the current APP_DATA and marks
            // first_search false. A first search copies the activity's extras, or an empty bundle,
            // and marks it true. onCreate reads this bundle back when the search intent arrives.
            if (Intent.ACTION_SEARCH.equals(sourceIntent.getAction())) {
                appData = new Bundle(
                        sourceIntent.getBundleExtra(SearchManager.APP_DATA));
                appData.putBoolean("first_search", false);
            } else {
                if (getIntent().getExtras()!= null){
                    appData = new Bundle(getIntent().getExtras());
                }else{
                    appData =new Bundle();
                }
                appData.putBoolean("first_search", true);
            }

            appData.putString("search_query_type",
                    dataFragment.getSearchQueryType());

            appData.putInt("MODE", mode);

            // Naming this class tells where the search query should be sent back. Date range and
            // field are taken from the current intent's top-level extras.
            appData.putString("return_search_query_to_activity", getClass().getName());
            appData.putString("DATE_RANGE", getIntent().getStringExtra("DATE_RANGE"));
            appData.putString("field", getIntent().getStringExtra("field"));

            ((SearchManager) getSystemService(SEARCH_SERVICE)).setOnCancelListener(new SearchManager.OnCancelListener() {
                @Override
                public void onCancel() {
                    mBaseActivityUtils.setSearchInProgress(false);
                    mBaseActivityUtils.invalidateOptionsMenu(GridActivity.this);
                }
            });
            startSearch(null, false, appData, false);
            result = true;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 passes on only item or favorite changes and also hands that result code
        // to this activity's caller. Codes 4 and 5 pass on any result. Codes 6, 7 and 9 act only
        // on RESULT_OK.
        switch (requestCode) {
            case 2:
                switch (resultCode) {
                    case PictureViewActivity.RESULT_ITEMS_CHANGED:
                    case PictureViewActivity.RESULT_FAVORITE_CHANGED: {
                        if (dataFragment != null) {
                            dataFragment.onActivityResult(requestCode, resultCode, data);
                        }
                        setResult(resultCode);
                    }
                    break;
                }
                break;

            case 4:
            case 5:
                if (dataFragment != null) {
                    dataFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;

            case 6:
            case 7:
            case 9:
                if (resultCode == Activity.RESULT_OK) {
                    // Builds a result from this grid's own name as playlist_name and the returned
                    // repos_path, sets it as the activity result, and gives it to the fragment
                    // under request code 8.
                    Intent i = new Intent();
                    i.putExtra("playlist_name", getIntent().getExtras().getString("name"));
                    i.putExtra("repos_path", data.getStringArrayExtra("repos_path"));
                    setResult(RESULT_OK, i);
                    if (dataFragment != null) {
                        dataFragment.onActivityResult(8, resultCode, i);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The paging methods below are fixed: no-ops, null values and this activity itself, and
     * isLoading always reports true.
     */
    @Override
    public final void refresh() {
    }

    public final String getPageTitle() {
        return null;
    }

    @Override
    public final Activity getActivity2() {
        return this;
    }

    @Override
    public final void showProgress() {
    }

    @Override
    public final String getUrl() {
        return null;
    }

    @Override
    public final void setRefreshing(boolean refreshing) {
    }

    @Override
    public final QueryDto createQuery(String searchQuery) {
        return null;
    }

    @Override
    public final boolean isLoading() {
        return true;
    }

    /**
     * mWaitForAuth is cleared only when a fragment actually got the refresh request.
     */
    private void refreshFragment(AbstractDataFragment$FragmentRefreshRequest refreshRequest) {
        if (dataFragment != null) {
            dataFragment.refresh(refreshRequest);
            mWaitForAuth = false;
        }
    }

    @Override
    protected void setUpViews(AuthResponseStage result, boolean offlineMode) {
        // After a full authentication pass with the UI built, the existing content is refreshed.
        // In offline mode a reload happens at most once, guarded by mOfflineModeRefreshed.
        if (mUIInitialised && result == AuthResponseStage.ALL_PASS) {
            refreshFragment(AbstractDataFragment$FragmentRefreshRequest.REFRESH_EXISTING);
        } else if (offlineMode && !mOfflineModeRefreshed) {
            mOfflineModeRefreshed = true;
            refreshFragment(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    @Override
    public String getActionTag() {
        // Content pickers return the empty tag, which replaceFragment treats as no state to save.
        String result = "";
        Intent intent = getIntent();
        if(intent.getBooleanExtra("is_picker_for_get_content", false)) {
            return result;
        }
        // Only non-search intents map the adapter type to an action: files, documents, or upload
        // for PICTURE and MOVIE in mode 2. Everything else falls through to the parent.
        if (!Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if ("REPOSITORY".equals(adapterType) || "ALL".equals(adapterType)) {
                return mIntentActivityManager.getFilesAction();
            } else if ("DOCUMENT".equals(adapterType)) {
                return mIntentActivityManager.getDocumentsAction();
            } else if ("PICTURE".equals(adapterType) && mode == 2) {
                return mIntentActivityManager.getUploadAction();
            } else if ("MOVIE".equals(adapterType) && mode == 2){
                return mIntentActivityManager.getUploadAction();
            }
        }
        result = super.getActionTag();
        return result;
    }

    @Override
    public void replaceFragment(Bundle extras) {
        // The adapter type and the intent extras are replaced before the fragment is built,
        // because createDataFragment reads the field and checks getIntent() for a search action.
        adapterType = extras.getString("adapter_type");
        getIntent().replaceExtras(extras);
        // Create new instance
        dataFragment = createDataFragment(extras);
        String actionBarTitle = extras.getString("name");
        // The title is normalised before lookup; for example, "Photos/" becomes "Photos", and null
        // becomes the empty string, then the application maps it to a display name.
        if (TextUtils.isEmpty(actionBarTitle)) {
            actionBarTitle = "";
        }
        if (actionBarTitle.endsWith("/")) {
            actionBarTitle = actionBarTitle.substring(0, actionBarTitle.length() - 1);
        }
        actionBarTitle = ((SyncDrive)getApplication()).getDisplayName(actionBarTitle);
        setActionBarTitle(actionBarTitle);

        // Replace in layout
        FragmentManager support_fm = getSupportFragmentManager();
        FragmentTransaction transaction = support_fm.beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_0006, R.anim.anim_0007);
        transaction.replace(R.id.id_007d, dataFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();

        // The new extras are saved under the action tag only when a state handler exists and the
        // tag is not empty, so content pickers save nothing.
        if (mActivityStateHandler != null && !"".equals(getActionTag())) {
            mActivityStateHandler.saveState(getActionTag(), getIntent().getExtras());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back key release is first offered to the fragment. If the fragment handles it, the
        // event is consumed and the activity does not go back.
        if (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (this.dataFragment != null && this.dataFragment.handleBackKey()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void refreshViews() {
        refreshFragment(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

    @Override
    protected boolean isApplicationStateValidForActivity(
            ApplicationState applicationState) {
        // a content picker is valid in any application state
        if(getIntent().getBooleanExtra("is_picker_for_get_content", false)) {
            // Before a content picker is accepted in any application state,
            // mResetAppStateToRunning is set.
            mResetAppStateToRunning = true;
            return true;
        }
        return super.isApplicationStateValidForActivity(applicationState);
    }
}
