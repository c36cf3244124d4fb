package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.PlayNowAdapter$PlayNowApdaterListener;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment$FragmentRefreshRequest;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentStatusListener;
import com.bridato.syncdrive.android.ui.gui.widget.CustomViewPager;
import com.bridato.syncdrive.android.ui.gui.widget.PageIndicator;
import com.bridato.syncdrive.android.ui.gui.widget.TabChangeListener;

import javax.inject.Inject;

/**
 * Tabbed music browser; mode 2 shows four local tabs, any other mode shows six tabs including
 * playlists and favourites.
 */
public class MusicViewPager extends AbstractLauncherActivity implements Constants,
        PlayNowAdapter$PlayNowApdaterListener, PagingActivity, FragmentStatusListener {

    protected CustomViewPager viewPager;

    protected PageIndicator pageIndicator;

    protected MusicViewPager$MusicFragmentsAdapter fragmentsAdapter;

    /**
     * Read from the MODE extra; 2 selects the local layout, titles and the separate last-page
     * preference.
     */
    protected int mode = 1;

    /**
     * -1 matches no page, so the first setPrimaryItem always counts as a page change.
     */
    int currentPage = -1;

    boolean isPickerForGetContent = false;

    @Inject
    ListCacheManager mListCacheManager;

    @Inject
    PreferencesEndPoint mPreferencesEndPoint;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getExited()) {

            setContentView(R.layout.tabbed_paging_layout);

            this.mode = getIntent().getIntExtra("MODE", 1);

            this.isPickerForGetContent = getIntent().getBooleanExtra(
                    "is_picker_for_get_content", false);

            MusicViewPager$FragmentParams[] params;

            final MusicViewPager$FragmentParams songFragmentParams = new MusicViewPager$FragmentParams(this,
                    R.string.section_title_songs, "SONG", -1,
                    R.menu.mainactivity_overflow_musicviewpager_song, true);
            final MusicViewPager$FragmentParams albumsFragmentParams = new MusicViewPager$FragmentParams(this,
                    R.string.section_title_albums, "ALBUMS", 0,
                    R.menu.mainactivity_overflow_musicviewpager_album, true);
            final MusicViewPager$FragmentParams artistFragmentParams = new MusicViewPager$FragmentParams(this,
                    R.string.section_title_artists, "ARTISTS", 1,
                    R.menu.mainactivity_overflow_musicviewpager_artist, true);
            final MusicViewPager$FragmentParams genresFragmentParams = new MusicViewPager$FragmentParams(this,
                    R.string.section_title_genres, "GENRES", 2,
                    R.menu.mainactivity_overflow_musicviewpager_genre, true);
            final MusicViewPager$FragmentParams playlistFragmentParams = new MusicViewPager$FragmentParams(this,
                    R.string.section_title_playlists, "PLAYLISTS", 3,
                    R.menu.mainactivity_overflow_musicviewpager_playlist, false);
            final MusicViewPager$FragmentParams favouriteSongsFragmentParams = new MusicViewPager$FragmentParams(this,
                    R.string.favourites_song, "SONG_FAVORITES", 4,
                    R.menu.mainactivity_overflow_musicviewpager_favourites_song, true);

            // Only the local mode shows the upload view on songs and takes its title from the name
            // extra.
            if (this.mode == 2) {
                enableSlidingMenu(R.string.navigation_drawer_local_item);
                setActionBarTitle(getIntent().getStringExtra("name"));
                songFragmentParams.setShowUploadView(true);
                params = new MusicViewPager$FragmentParams[] {
                        artistFragmentParams, albumsFragmentParams, songFragmentParams,
                        genresFragmentParams
                };
            } else {
                enableSlidingMenu(R.string.navigation_drawer_music_item);
                setActionBarTitle(R.string.section_title_music);
                params = new MusicViewPager$FragmentParams[] {
                        artistFragmentParams, albumsFragmentParams, songFragmentParams,
                        genresFragmentParams, playlistFragmentParams, favouriteSongsFragmentParams
                };

            }

            this.fragmentsAdapter = new MusicViewPager$MusicFragmentsAdapter(this, getSupportFragmentManager(),
                    params);

            this.viewPager = (CustomViewPager)findViewById(R.id.pager);
            this.viewPager.setAdapter(this.fragmentsAdapter);
            // Keeps every tab alive, so with six tabs up to five off-screen pages stay loaded.
            this.viewPager.setOffscreenPageLimit(this.fragmentsAdapter.getCount() - 1);
            // Find the page indicator.
            this.pageIndicator = (PageIndicator)findViewById(R.id.pageIndicator);
            this.pageIndicator.setViewPager(this.viewPager, params);
            this.pageIndicator.setTabChangeListener(new TabChangeListener() {

                @Override
                public void onTabChanged(final int tabIndex) {
                    // The tab change is reported as the "Music" event of the "/Settings/main" page.
                    MusicViewPager.this.mClientAnalytics.trackAction("Music",
                            java.util.Collections.singletonMap("page", "/Settings/main"));
                }
            });

            // Local and full modes remember their last tab under separate keys so one never
            // restores the other's index.
            final String prefKey = (this.mode == 2)
                    ? "lastVisitedPageLocal"
                    : "lastVisitedPage";
            // Defaults to tab 1, which is the albums tab in both layouts.
            final int tab = this.mPreferencesEndPoint.getInt(prefKey, 1);

            this.viewPager.setCurrentItem(tab, true);

            this.mUIInitialised = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mClientAnalytics.trackState("MusicScreen");

        if (this.fragmentsAdapter != null && !this.mWaitForAuth) {
            final DataViewFragment fragment = this.fragmentsAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.refresh(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For requests 2 and 3 only result code 10 is passed on to the current tab; 4 and 5 pass
        // any result.
        if (requestCode == 3 || requestCode == 2) {
            switch (resultCode) {
                case 10:
                    final DataViewFragment fragment = this.fragmentsAdapter.getCurrentFragment();
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
            }

        } else if (requestCode == 4 || requestCode == 5) {
            final DataViewFragment fragment = this.fragmentsAdapter.getCurrentFragment();
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skipped when the activity exited during creation, when the pager was never set up.
        if (!getExited()) {
            saveLastVisitedPage();
        }
    }

    /**
     * The key must match the one read in onCreate for the same mode.
     */
    final void saveLastVisitedPage() {
        String name = "lastVisitedPage";
        if (this.mode == 2) {
            name = "lastVisitedPageLocal";
        }
        if (this.mPreferencesEndPoint != null && this.viewPager != null) {
            this.mPreferencesEndPoint.putInt(name, this.viewPager.getCurrentItem());
        }
    }

    @Override
    public final void refresh() {
        // A refresh request closes this screen instead of reloading it.
        finish();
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
    public final void setRefreshing(final boolean isRefreshing) {
    }

    @Override
    public boolean onSearchRequested() {
        boolean show = false;
        if (this.fragmentsAdapter != null) {
            final DataViewFragment currentFragment = this.fragmentsAdapter.getCurrentFragment();
            if (currentFragment != null && isShowSearchMenuItem()) {
                this.mBaseActivityUtils.setSearchInProgress(true);
                final Intent i = getIntent();
                Bundle appData;
                if (Intent.ACTION_SEARCH.equals(i.getAction())) {
                    // A repeat search copies the earlier app data and marks it as not the first
                    // search.
                    appData = new Bundle(i.getBundleExtra(SearchManager.APP_DATA));
                    appData.putBoolean("first_search", false);
                } else {
                    if (getIntent().getExtras() != null) {
                        appData = new Bundle(getIntent().getExtras());
                    } else {
                        appData = new Bundle();
                    }
                    appData.putBoolean("first_search", true);
                }
                // The current tab title tells search which kind of item to query.
                appData.putString("search_query_type", currentFragment.getTitle());
                appData.putInt("MODE", this.mode);
                final SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
                // The searching flag set above is cleared only on cancel.
                searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        MusicViewPager.this.mBaseActivityUtils.setSearchInProgress(false);
                    }
                });

                startSearch(null, false, appData, false);
                show = true;
            }
        }

        return show;
    }

    @Override
    public final QueryDto createQuery(final String childId) {
        return null;
    }

    @Override
    public final boolean isLoading() {
        // Always reports loading.
        return true;
    }

    private void refreshCurrentFragment(final AbstractDataFragment$FragmentRefreshRequest request) {
        if (this.fragmentsAdapter != null) {
            if (this.fragmentsAdapter.currentFragment != null) {
                this.fragmentsAdapter.currentFragment.refresh(request);
            }

        }
    }

    @Override
    protected void setUpViews(final Constants.AuthResponseStage authResponseStage,
            final boolean offlineResume) {

        // After full authentication the current tab refreshes existing data; an offline resume
        // reloads only once, guarded by the flag.
        if (this.mUIInitialised && authResponseStage == Constants.AuthResponseStage.ALL_PASS) {
            refreshCurrentFragment(AbstractDataFragment$FragmentRefreshRequest.REFRESH_EXISTING);
        } else if (offlineResume && !this.mOfflineModeRefreshed) {
            this.mOfflineModeRefreshed = true;
            refreshCurrentFragment(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    @Override
    public String getActionTag() {
        return this.mIntentActivityManager.getMusicAction();
    }

    @Override
    public final boolean isCurrentPage(final int adapterPosition) {
        return this.currentPage == adapterPosition;
    }

    @Override
    public final void lockPaging(final boolean lock) {
        if (lock) {
            this.pageIndicator.setLocked(true);

            this.viewPager.setPagingLocked(true);

        } else {
            this.pageIndicator.setLocked(false);

            this.viewPager.setPagingLocked(false);

        }
    }

    @Override
    protected void refreshViews() {
        refreshCurrentFragment(AbstractDataFragment$FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

}
