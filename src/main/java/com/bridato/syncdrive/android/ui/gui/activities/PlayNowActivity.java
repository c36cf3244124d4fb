/*
 * Shows the music player's play-now queue as a paged list, with a MusicPlayerFragment in the
 * content frame. onCreate builds the adapter from the injected factory, passing this activity for
 * both arguments, since it serves as the paging source and the progress notifier. The first load
 * runs at once unless mWaitForAuth is set; in that case setUpViews starts it once authentication
 * passes or the app is offline. The loading flag is shared between the progress callbacks and
 * isLoading.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.Constants.AuthResponseStage;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.PlayNowAdapter;
import com.bridato.syncdrive.android.ui.adapters.PlayNowAdapterFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.musicplayer.MusicPlayerFragment;

import javax.inject.Inject;

/**
 * The "play now" queue: the songs queued for the music player, with the player's controls below.
 * Tapping a song plays it.
 */
public class PlayNowActivity extends AbstractLauncherActivity implements PagingActivity, ProgressNotification,
        AdapterView.OnItemClickListener {

    @Inject
    PlayNowAdapterFactory mPlayNowAdapterFactory;

    private PlayNowAdapter adapter;
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When getExited() is true, setup stops here and adapter stays null, which is why
        // onDestroy and refreshViews check for null.
        if (getExited()) {
            return;
        }
        setContentView(R.layout.play_now_activity);
        enableSlidingMenu(R.string.navigation_drawer_music_item);
        setActionBarTitle(R.string.section_title_music);

        adapter = mPlayNowAdapterFactory.createAdapter(this, this);
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // With authentication pending, the first load is left to setUpViews.
        if (!mWaitForAuth) {
            adapter.reloadPages();
        }

        // The player fragment is added only if none is present, so a recreated activity whose
        // fragments were restored does not get a second player.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MusicPlayerFragment())
                    .commit();
        }
        // setUpViews checks this flag, so it never touches the adapter before it exists.
        mUIInitialised = true;
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.playItem(position);
    }

    @Override
    protected void setUpViews(AuthResponseStage stage, boolean isOffline) {
        // Other stages while online leave the list unloaded and mWaitForAuth unchanged.
        if (mUIInitialised && (stage == AuthResponseStage.ALL_PASS || isOffline)) {
            mWaitForAuth = false;
            adapter.reloadPages();
        }
    }

    @Override
    protected void refreshViews() {
        if (adapter != null) {
            adapter.reloadPages();
        }
    }

    @Override
    public String getActionTag() {
        return mIntentActivityManager.getPlayNowAction();
    }

    // ProgressNotification

    @Override
    public void showProgress() {
        // isLoading reports this flag to the paging code.
        loading = true;
        setSupportProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void hideProgress() {
        loading = false;
        setSupportProgressBarIndeterminateVisibility(false);
    }

    // PagingActivity

    @Override
    public QueryDto createQuery(String querySuffix) {
        // Every page uses the same query, and querySuffix is ignored.
        ListQueryDto query = new ListQueryDto();
        query.setTypeOfItem("PLAY_NOW_ITEM");
        query.setMode(2);
        return query;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void refresh() {
        refreshViews();
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    public String getPageTitle() {
        return getString(R.string.section_title_music);
    }

    @Override
    public String getUrl() {
        return null;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Unlike showProgress and hideProgress, this only toggles the indicator and leaves the
        // loading flag as it is.
        setSupportProgressBarIndeterminateVisibility(refreshing);
    }
}
