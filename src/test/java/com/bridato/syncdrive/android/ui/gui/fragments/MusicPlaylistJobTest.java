/*
 * Drives the music flow end to end. It seeds two mp3 files and binds the screens to a MusicService
 * built by Robolectric, so the test and the app share one service. It plays a song from the music
 * tile, then steps next and previous 21 times, each step waiting for a fresh album-art request. It
 * then reopens music, visits the playlists tab, long-presses a song into a new playlist named
 * Road, and waits for both the vault and the app's album-change preference. Finally it checks the
 * playlists tab and the opened playlist. page finds pager pages by their adapter tag, and art
 * counts album-art requests in the vault log.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import static com.bridato.syncdrive.android.ui.gui.fragments.ManageJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.MusicViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.SongsActivity;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job 6 for music: from home, the music tile's songs; after more song changes than the vault client has connections,
 * a long-pressed song is added to a new playlist, which the music's playlists tab lists.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlaylistJobTest {

    /** The pager's page at that index. */
    private static View page(MusicViewPager music, int index) throws Exception {
        // The index is appended to the pager adapter's tag, so page 2 is the songs list and page 4
        // the playlists here.
        android.support.v4.app.Fragment page = music.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + ((View) field(music, "viewPager")).getId() + ":" + index);
        return page == null ? null : page.getView();
    }

    /** The album-art requests the vault has had. */
    private static long art(SignedInApp app) {
        // Counts every vault request containing "tw=8", taken here as album-art fetches; callers
        // compare the count before and after a change.
        return app.vault.getRequests().stream().filter(r -> r.contains("tw=8")).count();
    }

    @Test
    public void songAddedToNewPlaylistListed() throws Exception {
        SignedInApp app = SignedInApp.start();
        try {
            String uid = app.nab.wsg.user(NabCloud.USER).lcid;
            // Both files begin with the ID3 marker but differ in their fourth byte, so their
            // contents are not identical.
            app.vault.addFile(uid, "/Music", "tune.mp3", "audio/mpeg", new byte[] {'I', 'D', '3', 3});
            app.vault.addFile(uid, "/Music", "waves.mp3", "audio/mpeg", new byte[] {'I', 'D', '3', 4});
            // the phone's part: the music service the screens bind to, its player a minute long
            MusicService service = Robolectric.buildService(MusicService.class).create().get();
            // A bind to MusicService's component now returns this service's binder, so the screens
            // control the same instance the test inspects.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class), service.onBind(new Intent()));
            // Every MediaPlayer source reports a 60000 ms duration and no preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            app.launch();
            app.signIn(NabCloud.PASSWORD);
            app.passSignUpSteps();
            app.until(() -> app.vault.getRequests().stream().anyMatch(r -> r.contains("path=/Music")), 60000);

            // the music tile's song, tapped, plays; back home the mini player shows it
            tapTile(app.top().getWindow().getDecorView(), "Music");
            app.until(() -> app.top() instanceof MusicViewPager, 30000);
            MusicViewPager first = (MusicViewPager) app.top();
            ((android.support.v4.view.ViewPager) field(first, "viewPager")).setCurrentItem(2);
            // Page 2 holds the songs; a count of 2 means both files are listed.
            app.until(() -> page(first, 2) != null && relayout(page(first, 2))
                    && find(page(first, 2), AbsListView.class) != null && find(page(first, 2), AbsListView.class).getCount() == 2, 30000);
            AbsListView list = find(page(first, 2), AbsListView.class);
            // The click uses a freshly built row view and id 0 for the first song.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            app.pump(500);
            Intent started;
            // Robolectric only records started services. The loop drains that queue and hands just
            // ACTION_PLAY_SONG_BY_HASHCODE intents to the service, dropping the others.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (MusicService.ACTION_PLAY_SONG_BY_HASHCODE.equals(started.getAction())) {
                    service.onStartCommand(started, 0, 1);
                }
            }
            // Playing is the state the service reaches once the play intent has been handled.
            app.until(() -> service.getState() == MusicPlayerListener.State.Playing, 10000);
            first.finish();
            app.pump(300);
            // After the music screen finishes, the screen on top shows the mini player frame.
            View mini = app.top().findViewById(R.id.mini_music_player_frame);
            app.until(() -> mini.isShown(), 10000);
            // the mini player's next and previous, 21 times: each song fetches its album art, more than the vault client's 20 connections
            for (int i = 0; i < 21; i++) {
                // The art count before each click is the baseline the wait must exceed.
                long art = art(app);
                // Even i presses forward and odd i presses rewind, so the song alternates: 21
                // changes and 21 new art fetches in all.
                mini.findViewById(i % 2 == 0 ? R.id.forward_button : R.id.rewind_button).performClick();
                app.until(() -> art(app) > art, 10000);
            }

            // the music tile again: the playlists tab, shown first, has none
            tapTile(app.top().getWindow().getDecorView(), "Music");
            app.until(() -> app.top() instanceof MusicViewPager && app.top() != first, 30000);
            MusicViewPager music = (MusicViewPager) app.top();
            // The request count taken here lets the wait below search only the requests made after
            // turning to the playlists tab.
            int asked = app.vault.getRequests().size();
            ((android.support.v4.view.ViewPager) field(music, "viewPager")).setCurrentItem(4);
            // A request for /playlists after that point shows the tab loaded.
            app.until(() -> app.vault.getRequests().subList(asked, app.vault.getRequests().size()).stream()
                    .anyMatch(r -> r.contains("/playlists")), 30000);
            app.pump(500);
            ((android.support.v4.view.ViewPager) field(music, "viewPager")).setCurrentItem(2);
            // Back on page 2, both songs must be listed before the long press, which uses an
            // on-screen child.
            app.until(() -> page(music, 2) != null && relayout(page(music, 2))
                    && find(page(music, 2), AbsListView.class) != null && find(page(music, 2), AbsListView.class).getCount() == 2, 30000);

            // long-press the song, Add to album or playlist: the picker's new entry, named Road
            AbsListView songs = find(page(music, 2), AbsListView.class);
            songs.getOnItemLongClickListener().onItemLongClick(songs, songs.getChildAt(0), 0, songs.getItemIdAtPosition(0));
            app.pump(300);
            // The song's action mode must offer Play all, Add to album or playlist and Delete,
            // each once.
            onlyActions(menu((DataViewFragment) songs.getOnItemLongClickListener()), "Play all", "Add to album or playlist", "Delete");
            menu((DataViewFragment) songs.getOnItemLongClickListener()).performIdentifierAction(R.id.id_0395, 0);
            app.pump(1000);
            AbsListView picker = find(app.top().getWindow().getDecorView(), AbsListView.class);
            // Position 0 of the picker is taken as the new-playlist entry, as in the albums flow.
            picker.performItemClick(picker.getChildAt(0), 0, picker.getItemIdAtPosition(0));
            app.pump(1000);
            ((EditText) app.top().findViewById(R.id.new_album_name)).setText("Road");
            app.top().findViewById(R.id.dialog_button_positive).performClick();
            // Waits until exactly one playlist exists holding only tune's "Mobile:" path.
            app.until(() -> app.vault.getPlaylists(uid).size() == 1
                    && app.vault.getPlaylists(uid).get(0).items.equals(Arrays.asList("Mobile:/Music/tune.mp3")), 30000);
            assertEquals("Road", app.vault.getPlaylists(uid).get(0).name);
            // the add is done once the app has marked the albums changed
            PreferencesEndPoint preferences = (PreferencesEndPoint) field(songs.getOnItemLongClickListener(), "mPep");
            // The preference is read through the fragment's private mPep; 0 is the default when
            // the key is unset, so any other value marks the add as done.
            app.until(() -> preferences.getLong("data_change_type_album_timestamp", 0L) != 0L, 30000);

            // the playlists tab, turned back to, lists it
            ((android.support.v4.view.ViewPager) field(music, "viewPager")).setCurrentItem(4);
            // Page 4 is turned to again and must show Road.
            app.until(() -> page(music, 4) != null && relayout(page(music, 4)) && SignedInApp.text(page(music, 4)).contains("Road"), 30000);

            // opened, the playlist lists its song
            AbsListView playlists = find(page(music, 4), AbsListView.class);
            // The new playlist is taken to be the last row.
            int at = playlists.getCount() - 1;
            playlists.performItemClick(playlists.getChildAt(at), at, playlists.getItemIdAtPosition(at));
            // The opened playlist's SongsActivity must list the tune song.
            app.until(() -> app.top() instanceof SongsActivity && relayout(app.top().getWindow().getDecorView())
                    && SignedInApp.text(app.top().getWindow().getDecorView()).contains("tune"), 30000);
        } finally {
            app.stop();
        }
    }
}
