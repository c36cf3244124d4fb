/*
 * Reuses MusicPlayerFragment's service binding and button handling with a smaller layout and no
 * extra controls, and adds one task: showing or hiding its whole view. At view creation the
 * visibility comes from the value the base class stored in preferences. Once the service is bound,
 * a listener on the service posts updateVisibility on every player state or song change, and the
 * listener is removed on pause and destroy. Taps on the song area start PlayNowActivity, and all
 * other taps go to the base class.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.PlayNowActivity;

/**
 * The one-line player that {@code BaseActivity} puts into a screen's
 * {@code mini_music_player_frame}: the song's art, title and artist, play/pause and skip. It
 * shows only while a song is loaded in {@link MusicService} (or was playing when the last player
 * went away); tapping the song opens the full player, {@link PlayNowActivity}.
 */
public class MiniMusicPlayerFragment extends MusicPlayerFragment {

    /** Value {@code MusicPlayerFragment} stores under this class's name while a song plays. */
    private static final int PLAYER_ACTIVE = 2;

    /**
     * Bound to the thread that creates the fragment, normally the main thread; listener callbacks
     * are posted through it so view changes happen there.
     */
    private final Handler uiHandler = new Handler();
    private View rootView;
    /**
     * Keeps the listener from being added twice when both service callbacks run or the service
     * reconnects.
     */
    private boolean visibilityListenerAttached;

    private final MusicPlayerListener visibilityListener = new MusicPlayerListener() {
        @Override
        public void onPlayerStateChanged(State state) {
            postVisibilityUpdate();
        }

        @Override
        public void onPlayNowItemChanged(PlayNowDescriptionItem item) {
            postVisibilityUpdate();
        }

        // Progress ticks do not change visibility, so they are ignored.
        @Override
        public void onPlayProgressChanged(PlayNowDescriptionItem item, int currentPosition, int durationInMillis) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mini player takes no part in the host screen's menu, so the full player's menu
        // actions do not act on the song from any screen.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView != null) {
            // Until the service is bound, the stored value decides: the view shows only when it
            // equals PLAYER_ACTIVE, and any other or missing value hides it.
            boolean wasActive = mPreferences.getInt("MiniMusicPlayerFragment", 0) == PLAYER_ACTIVE;
            rootView.setVisibility(wasActive ? View.VISIBLE : View.GONE);
            // Returns at once while musicService is null; once the service is connected, the live
            // state overrides the stored one.
            updateVisibility();
        }
        return rootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.mini_music_player;
    }

    /**
     * The mini player has no shuffle and repeat toggles, and its skips are not counted as the
     * user's own choice of song.
     */
    @Override
    protected boolean showControls() {
        return false;
    }

    /**
     * Called once the service is connected: the fragment then also follows the player's state to
     * show or hide itself.
     */
    @Override
    protected void clearServiceState() {
        super.clearServiceState();
        attachVisibilityListener();
    }

    @Override
    public void resetServiceState() {
        super.resetServiceState();
        attachVisibilityListener();
    }

    @Override
    public void onPause() {
        // Removed on pause; only a later call of attachVisibilityListener from a service callback
        // adds it again.
        detachVisibilityListener();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        detachVisibilityListener();
        // Drops updates still queued, so none runs after the fragment is destroyed.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Both the song row and the album art open the full player; the activity check skips the
        // start when the fragment is detached.
        if (id == R.id.media_nav || id == R.id.album_img_holder) {
            if (getActivity() != null) {
                startActivity(new Intent(getActivity(), PlayNowActivity.class));
            }
        } else {
            super.onClick(view);
        }
    }

    private void attachVisibilityListener() {
        if (musicService != null && !visibilityListenerAttached) {
            musicService.addListener(visibilityListener);
            visibilityListenerAttached = true;
        }
        // Posted even when the listener was already attached, so the view catches up with the
        // current state right after connecting.
        postVisibilityUpdate();
    }

    private void detachVisibilityListener() {
        // The flag is cleared even without a service, so a later attach adds the listener afresh.
        if (musicService != null && visibilityListenerAttached) {
            musicService.removeListener(visibilityListener);
        }
        visibilityListenerAttached = false;
    }

    private void postVisibilityUpdate() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                updateVisibility();
            }
        });
    }

    /**
     * Visible while the service holds a song, playing or paused; hidden once it stopped with
     * nothing loaded. Until the service is connected the view keeps what the stored state said.
     */
    private void updateVisibility() {
        // With no view or no service yet, the view keeps the visibility it was last given.
        if (rootView == null || musicService == null) {
            return;
        }
        MusicPlayerListener.State state = musicService.getState();
        // E.g. a paused song keeps the player shown, while a loaded song in any other state hides
        // it.
        boolean active = musicService.getCurrentItem() != null
                && (state == MusicPlayerListener.State.Playing || state == MusicPlayerListener.State.Preparing
                        || state == MusicPlayerListener.State.Paused);
        rootView.setVisibility(active ? View.VISIBLE : View.GONE);
    }
}
