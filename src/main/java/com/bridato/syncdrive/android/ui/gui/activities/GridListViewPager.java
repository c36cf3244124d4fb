/*
 * Shows one content category as swipeable tabs, choosing photos, videos, documents or shares from
 * the adapter_type intent extra. onCreate builds the FragmentParams array for that category and
 * hands it to a MyFragmentAdapter. It then binds the tab titles to the page indicator and opens
 * the last used page, stored in preferences under a key built from adapter type and mode. The
 * adapter reports the shown fragment back. Refresh requests from resume, auth results,
 * refreshViews and activity results all go to that current fragment. For the share category the
 * activity also shows a count of new shares in the action bar.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment$FragmentRefreshRequest;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;
import com.bridato.syncdrive.android.ui.gui.widget.CustomViewPager;
import com.bridato.syncdrive.android.ui.gui.widget.PageIndicator;

import javax.inject.Inject;

public class GridListViewPager extends AbstractLauncherActivity implements Constants, PagingActivity, FragmentStatusListener {
    protected CustomViewPager viewPager;
    protected PageIndicator pageIndicator;
    protected boolean networkWarningSuppressed;
    protected GridListViewPager$MyFragmentAdapter adapter;
    /**
     * Taken from the MODE extra, default 1; it is passed to data fragments and search, and is part
     * of the saved page key.
     */
    protected int mode = 1;
    protected String adapterType;
    /**
     * One entry per tab in tab order; the adapter indexes it by page position.
     */
    protected GridListViewPager$FragmentParams[] fragmentParams;
    /**
     * Page last made primary by the adapter, or -1 before the first; setPrimaryItem and
     * isCurrentPage compare positions against it.
     */
    int currentPage = -1;
    private boolean isPicker;
    private boolean isPickerForSharing;
    private boolean isPickerForGetContent;
    private TextView countView = null;
    /**
     * Incremented on each onResume and read by isStartingShareInfoUpdatesOnResume.
     */
    private int resumeCount = 0;
    @Inject
    ListCacheManager mListCacheManager;
    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here when getExited reports that the base class is ending the activity, leaving
        // views and tabs unbuilt.
        if (getExited()) {
            return;
        }
        setContentView(R.layout.grid_list_view_pager_0106);
        mode = getIntent().getIntExtra("MODE", 1);
        adapterType = getIntent().getStringExtra("adapter_type");
        isPicker = getIntent().getBooleanExtra("is_picker", false);
        isPickerForSharing = getIntent().getBooleanExtra("is_picker_for_sharing", false);
        isPickerForGetContent = getIntent().getBooleanExtra("is_picker_for_get_content", false);
        // Read before the tabs are built, because most tabs take it as their initial warningShown
        // flag.
        networkWarningSuppressed = mApiConfigManager.isNetworkWarningSuppressed();
        // The adapter is created before fragmentParams is filled; it reads the array only once it
        // is attached to the pager below.
        adapter = new GridListViewPager$MyFragmentAdapter(this, getSupportFragmentManager());
        GridListViewPager$FragmentParams fragParams[];
        if ("PICTURE".equals(adapterType)) {
            fragParams = new GridListViewPager$FragmentParams[4];
            // Uses the constructor directly, with the same menu-disabled check as
            // createFragmentParams, and then sets sortBy on the next line.
            fragParams[0] = new GridListViewPager$FragmentParams(this, getString(R.string.tab_all_photos), "PICTURE", (byte) 1, (byte) 1,
                    mApiConfigManager.isOptionsMenuDisabled() ?
                            0 : R.menu.picture_0039, networkWarningSuppressed);
            // Only the all-photos tab gets an explicit sort order; the other tabs keep -1, so no
            // sort_by argument is passed for them.
            fragParams[0].sortBy = 0;

            fragParams[1] = createFragmentParams(getString(R.string.tab_photos_timeline), "MONTH_TIMELINE_IMAGES", (byte) 2, (byte) 1,
                    R.menu.month_timeline_images_0037, networkWarningSuppressed);
            // Albums pass false instead of networkWarningSuppressed, so this tab can trigger the
            // network warning whatever that setting is.
            fragParams[2] = createFragmentParams(getString(R.string.tab_photo_albums), "PICTURE_ALBUMS", (byte) 3, (byte) 1, R.menu.picture_albums_0031, false);
            fragParams[3] = createFragmentParams(getString(R.string.tab_favorite_photos), "PICTURE_FAVORITES", (byte) 4, (byte) 1,
                    R.menu.picture_favorites_0034, networkWarningSuppressed);
            fragmentParams = fragParams;
            setActionBarTitle(R.string.title_photos);
            enableSlidingMenu(R.string.sliding_menu_photos);
        } else if ("MOVIE".equals(adapterType)) {
            fragParams = new GridListViewPager$FragmentParams[4];
            fragParams[0] = createFragmentParams(getString(R.string.tab_all_videos), "MOVIE", (byte) 5, (byte) 1,
                    R.menu.movie_005b, networkWarningSuppressed);
            fragParams[1] = createFragmentParams(getString(R.string.tab_videos_timeline), "MONTH_TIMELINE_VIDEOS", (byte) 6, (byte) 1,
                    R.menu.month_timeline_videos_0058, networkWarningSuppressed);
            fragParams[2] = createFragmentParams(getString(R.string.tab_video_collections), "COLLECTIONS", (byte) 7, (byte) 1, R.menu.collections_0056, false);
            fragParams[3] = createFragmentParams(getString(R.string.tab_favorite_videos), "VIDEO_FAVORITES", (byte) 8, (byte) 1,
                    R.menu.video_favorites_0053, networkWarningSuppressed);
            this.fragmentParams = fragParams;
            setActionBarTitle(R.string.title_videos_screen);
            enableSlidingMenu(R.string.sliding_menu_videos);
        } else if ("DOCUMENT".equals(adapterType)) {
            fragParams = new GridListViewPager$FragmentParams[2];
            fragParams[0] = createFragmentParams(getString(R.string.tab_all_documents), "DOCUMENT", (byte) 9, (byte) 0, R.menu.document_0015, networkWarningSuppressed);
            fragParams[1] = createFragmentParams(getString(R.string.tab_favorite_documents), "DOCUMENT_FAVORITES", (byte) 10, (byte) 0, R.menu.document_favorites_0013, networkWarningSuppressed);
            this.fragmentParams = fragParams;
            setActionBarTitle(R.string.title_documents_screen);
            enableSlidingMenu(R.string.sliding_menu_documents);
        } else if ("SHARE".equals(adapterType)) {
            mClientAnalytics.trackState("ShareScreen");
            fragParams = new GridListViewPager$FragmentParams[2];
            // Share tabs use item types 11 and 12, which the adapter maps to cursor fragments, and
            // -1 as menu id, which becomes 0 when options menus are disabled.
            fragParams[0] = createFragmentParams(getString(R.string.tab_shared_with_me), "SHRE_WITH_ME", (byte) 11, (byte) 0, -1, false);
            fragParams[1] = createFragmentParams(getString(R.string.tab_shared_by_me), "SHARE_BY_ME", (byte) 12, (byte) 0, -1, false);
            this.fragmentParams = fragParams;
            setActionBarTitle(R.string.title_shared);
            enableSlidingMenu(R.string.sliding_menu_shared);
        } else {
            mLog.debug("GridListViewPager", "not supported adapterType: %s", adapterType);
        }

        if (isInterestedInShareInfoUpdates()) {
            mShareStateManager.startUpdateService();
        }

        viewPager = (CustomViewPager) findViewById(R.id.view_pager_01c4);
        viewPager.setAdapter(adapter);

        // Keeps every other tab alive off screen (a limit of 3 with four tabs), so tab fragments
        // are not torn down while swiping.
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        pageIndicator = (PageIndicator) findViewById(R.id.page_indicator_01c3);
        String[] titles = new String[fragmentParams.length];
        int i = 0;
        for (GridListViewPager$FragmentParams params : fragmentParams) {
            titles[i] = params.title;
            i++;
        }
        pageIndicator.bindViewPager(viewPager, titles);
        // The listener is empty; page changes are handled in the adapter's setPrimaryItem.
        pageIndicator.setPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override public void onPageSelected(final int position) {
            }

            @Override public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override public void onPageScrollStateChanged(final int state) {
            }
        });

        Intent intent = getIntent();
        // For example adapter type PICTURE and mode 1 give glvp_PICTURE_1; savePageIndex writes
        // under the same format.
        final String key = String.format("glvp_%s_%d", adapterType, mode);
        int defaultPageIndex;
        // Photos and videos open on the second tab (the timeline) by default, documents and shares
        // on the first.
        if (!"DOCUMENT".equals(adapterType) && !"SHARE".equals(adapterType)) {
            defaultPageIndex = 1;
        } else {
            defaultPageIndex = 0;
        }
        // An explicit page_index extra takes priority over the saved page, which takes priority
        // over the default.
        final int pageIndex = intent.getIntExtra("page_index",
                mPreferencesEndPoint.getInt(key, defaultPageIndex));
        viewPager.setCurrentItem(pageIndex, true);

        // Marks the UI as ready, which setUpViews requires before it refreshes existing data.
        mUIInitialised = true;
    }

    /**
     * Stores the ViewPager's current item and skips the write while the preferences or pager are
     * unset, as after an early return from onCreate.
     */
    final void savePageIndex() {
        final String key = String.format("glvp_%s_%d", adapterType, mode);
        if (mPreferencesEndPoint != null && viewPager != null) {
            mPreferencesEndPoint.putInt(key, viewPager.getCurrentItem());
        }
    }

    @Override protected void enableSlidingMenu(int resId) {
        super.enableSlidingMenu(resId);
    }

    /**
     * Passes 0 in place of the given menu id when options menus are disabled in the configuration.
     */
    private GridListViewPager$FragmentParams createFragmentParams(String title, String type, byte itemType, byte view, int ressourceMenuId, boolean warningShown) {
        return new GridListViewPager$FragmentParams(this, title, type, itemType, view,
                mApiConfigManager.isOptionsMenuDisabled() ? 0 : ressourceMenuId, warningShown);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 is forwarded only with RESULT_ITEMS_CHANGED, codes 4 and 5 with any result, and
        // other codes only reach the base class.
        if (requestCode == 2) {
            switch (resultCode) {
                case PictureViewActivity.RESULT_ITEMS_CHANGED:
                    final AbstractDataFragment<AbstractDescriptionItem> currentFragment = adapter.getCurrentFragment();
                    if (currentFragment != null) {
                        currentFragment.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
            }
        } else if (requestCode == 4 || requestCode == 5) {
            final AbstractDataFragment<AbstractDescriptionItem> currentFragment = adapter.getCurrentFragment();
            if (currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The page is saved before super.onDestroy, so the next onCreate can restore this tab from
        // preferences.
        savePageIndex();
        super.onDestroy();
    }

    /** Closes the pager. */
    public final void close() {
        finish();
    }

    /**
     * Adds only the picker flags that are true, so fragments see absent keys rather than false
     * values.
     */
    public final void putPickerExtras(Bundle bundle) {
        if (isPicker) {
            bundle.putBoolean("is_picker", true);
        }
        if (isPickerForSharing) {
            bundle.putBoolean("is_picker_for_sharing", true);
        }
        if (isPickerForGetContent) {
            bundle.putBoolean("is_picker_for_get_content", true);
        }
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
    public final void refresh() {
        refreshFragment(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

    @Override
    public final String getUrl() {
        return null;
    }

    @Override
    public final void setRefreshing(boolean refreshing) {
    }

    /**
     * Search starts only when a current fragment exists and the search menu item is shown.
     */
    @Override public boolean onSearchRequested() {
        if (adapter == null) {
            return false;
        }
        AbstractDataFragment<AbstractDescriptionItem> fragment = adapter.getCurrentFragment();
        if (fragment == null || !isShowSearchMenuItem()) {
            return false;
        }
        mBaseActivityUtils.setSearchInProgress(true);
        Bundle appData;
        Intent intent = getIntent();
        // A search started from a search-result intent reuses its APP_DATA bundle with
        // first_search false; otherwise the current extras are copied with first_search true.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            appData = new Bundle(intent.getBundleExtra(SearchManager.APP_DATA));
            appData.putBoolean("first_search", false);
        } else {
            if (getIntent().getExtras() != null) {
                appData = new Bundle(getIntent().getExtras());
            } else {
                appData = new Bundle();
            }
            appData.putBoolean("first_search", true);
        }
        // Timeline tabs search their base type: MONTH_TIMELINE_IMAGES searches PICTURE and
        // MONTH_TIMELINE_VIDEOS searches MOVIE.
        String searchQueryType = fragment.getAdapterType();
        if (searchQueryType.equals("MONTH_TIMELINE_IMAGES")) {
            searchQueryType = "PICTURE";
        } else if (searchQueryType.equals("MONTH_TIMELINE_VIDEOS")) {
            searchQueryType = "MOVIE";
        }
        appData.putString("search_query_type", searchQueryType);
        appData.putInt("MODE", this.mode);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {

            @Override
            public void onCancel() {
            }
        });

        // Starts with no initial query and no text selection, as a local rather than global
        // search; appData carries the type, mode and first_search flag.
        startSearch(null, false, appData, false);
        return true;
    }

    @Override
    public final boolean isCurrentPage(final int i) {
        return currentPage == i;
    }

    @Override
    public final QueryDto createQuery(String adapterType) {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeCount++;
        // The share screen shows the cached new-share count on resume; when none is cached, -1 is
        // passed, which hides the counter.
        if (isInterestedInShareInfoUpdates()) {
            Bundle shareInfo = mShareStateManager.loadShareInfo();
            mLog.debug("GridListViewPager", "getCachedNewSharesCount(%s)",
                    shareInfo == null ? null : shareInfo.get("new_shares_count"));
            showShareCount(shareInfo != null && shareInfo.containsKey("new_shares_count")
                    ? shareInfo.getInt("new_shares_count", -1) : -1);
        }
        if ("PICTURE".equals(adapterType)) {
            mClientAnalytics.trackState("PhotosScreen");
        } else if ("MOVIE".equals(adapterType)) {
            mClientAnalytics.trackState("VideosScreen");
        } else if ("DOCUMENT".equals(adapterType)) {
            mClientAnalytics.trackState("AllDocuments");
        }
        // While waiting for auth the refresh is skipped here; setUpViews refreshes once auth
        // passes.
        if (adapter != null && !mWaitForAuth) {
            AbstractDataFragment<AbstractDescriptionItem> fragment = adapter.getCurrentFragment();
            if (fragment != null) {
                fragment.refresh(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
            }
        }
    }

    @Override public final boolean isLoading() {
        return true;
    }

    /**
     * Does nothing until the adapter has a current fragment, so requests before the first page is
     * shown are dropped.
     */
    private void refreshFragment(final AbstractDataFragment$FragmentRefreshRequest request) {
        if (adapter != null && adapter.currentFragment != null) {
            adapter.currentFragment.refresh(request);
        }
    }

    /**
     * After a full auth pass with the UI ready, existing data is refreshed; otherwise, when
     * offline, one reload is made, guarded by mOfflineModeRefreshed.
     */
    @Override protected void setUpViews(final Constants.AuthResponseStage result, final boolean isOffline) {
        if (mUIInitialised && result == Constants.AuthResponseStage.ALL_PASS) {
            refreshFragment(AbstractDataFragment$FragmentRefreshRequest.REFRESH_EXISTING);
        } else if (isOffline && !mOfflineModeRefreshed) {
            mOfflineModeRefreshed = true;
            refreshFragment(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    @Override public String getActionTag() {
        // The get-content picker returns an empty tag, search intents use the base tag, and other
        // cases pick the tag by category.
        if (isPickerForGetContent) {
            return "";
        }
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            return super.getActionTag();
        }
        if ("PICTURE".equals(adapterType)) {
            return mIntentActivityManager.getPicturesAction();
        }
        if ("MOVIE".equals(adapterType)) {
            return mIntentActivityManager.getVideosAction();
        }
        if ("SHARE".equals(adapterType)) {
            return mIntentActivityManager.getShareAction();
        }
        if ("DOCUMENT".equals(adapterType)) {
            return mIntentActivityManager.getDocumentsAction();
        }
        return super.getActionTag();
    }

    @Override
    public final void lockPaging(final boolean lock) {
        if (!lock) {
            pageIndicator.setLocked(false);
            viewPager.setPagingLocked(false);
        } else {
            pageIndicator.setLocked(true);
            viewPager.setPagingLocked(true);
        }
    }

    @Override
    protected void refreshViews() {
        refreshFragment(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

    @Override
    protected boolean isStartingShareInfoUpdatesOnResume() {
        // False on the first resume, because onCreate already started the share update service;
        // true only on later resumes of the share screen.
        return isInterestedInShareInfoUpdates() && resumeCount > 0;
    }

    @Override
    protected boolean isInterestedInShareInfoUpdates() {
        // Reads the intent extra directly, so the answer does not depend on onCreate having set
        // adapterType.
        return "SHARE".equals(getIntent().getStringExtra("adapter_type"));
    }

    @Override
    protected boolean onShareInfoUpdated(Bundle result) {
        mLog.debug("GridListViewPager", "onShareInfoUpdated(%s)", result == null ? null : result.get("new_shares_count"));
        // Returns true only when the result carried a count, which is then shown.
        if (result != null && result.containsKey("new_shares_count")) {
            showShareCount(result.getInt("new_shares_count", -1));
            return true;
        }
        return false;
    }

    /**
     * The custom count view is inflated once and reused; any count of zero or below, including -1,
     * still sets the text but hides the view.
     */
    private void showShareCount(int count) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (countView == null) {
                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                // This gravity replaces the one given to the constructor above.
                lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                LayoutInflater layoutInflater = getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.grid_list_view_pager_00a5, null);
                countView = (TextView) view.findViewById(R.id.count_view_024f);
                actionBar.setCustomView(view, lp);
            }
            if (countView != null) {
                countView.setText(String.valueOf(count));
            }
            if (count > 0) {
                actionBar.setDisplayShowCustomEnabled(true);
            } else {
                actionBar.setDisplayShowCustomEnabled(false);
            }
        }
    }

    @Override protected boolean isApplicationStateValidForActivity(ApplicationState state) {
        Intent intent = getIntent();
        // The get-content picker is accepted in any application state and sets
        // mResetAppStateToRunning; other launches defer to the base check.
        if (intent.getBooleanExtra("is_picker_for_get_content", false)) {
            mResetAppStateToRunning = true;
            return true;
        }
        return super.isApplicationStateValidForActivity(state);
    }

}
