/*
 * Drives the music feature end to end. The vault holds two MP3 files from one album by one artist;
 * the music service is built by hand and returned to every bind; and the test signs in and waits
 * until the sync asks the vault for /Music. It opens home's Music tile, checks the album and song
 * tabs by counting shown lists, and tests selection by long press and tap. It then plays a song by
 * passing the recorded start intent to the service itself. Finally it drives the mini player and
 * the play-now screen with next, previous and pause, checking each step against the service's
 * current item and the shown title.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.musicplayer.MusicPlayerListener;
import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView;
import com.bridato.syncdrive.android.ui.musicplayer.MusicService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.cloud.VaultStandIn;

/**
 * Job 7: signed in from the launcher to home, the vault's first sync fills the vault cache, and home's music tile lists
 * the vault's albums and songs, with no warning over it; a long-pressed song and a tapped one are both selected and
 * marked, and with no selection a tapped song plays through the music service,
 * and next plays the list's other song. Home's mini player shows the song and opens the play-now screen, whose
 * next and previous follow the list; the mini player's controls drive the service.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicJobTest {

    private SignedInApp app;
    /**
     * The one service instance every bind returns; the test checks play state and the current item
     * on it directly.
     */
    private MusicService service;

    @Before
    public void setUp() throws Exception {
        app = SignedInApp.start();
        String uid = app.nab.wsg.user(NabCloud.USER).lcid;
        for (String title : new String[] {"One", "Two"}) {
            // Each file holds the bytes 'I', 'D', '3' and the title's length; titles, artist and
            // album come from the attributes set below.
            VaultStandIn.VaultFile song = app.vault.addFile(uid, "/Music", title + ".mp3", "audio/mpeg",
                    new byte[] {'I', 'D', '3', (byte) title.length()});
            song.attributes.put("Title", title);
            song.attributes.put("Artist", "Ann");
            song.attributes.put("Album", "First");
        }
        // the phone's part: the music service the screens bind to
        service = Robolectric.buildService(MusicService.class).create().get();
        // Every bindService for MusicService gets this service's binder, so the screens and the
        // test share one player.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class), service.onBind(new Intent()));
        app.launch();
        app.signIn(NabCloud.PASSWORD);
        app.passSignUpSteps();
        // Up to 60000 ms for the vault to see a request for the /Music path.
        app.until(() -> app.vault.getRequests().stream().anyMatch(r -> r.contains("path=/Music")), 60000);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void musicTileListsAndPlaysTheVaultsSongs() throws Exception {
        // home's music tile
        tapTile(app.top().getWindow().getDecorView(), "Music");
        app.until(() -> app.top() instanceof MusicViewPager, 30000);
        Activity music = app.top();
        // Refilled by each counts call and polled for 1 (the single album) and then 2 (both
        // songs).
        List<Integer> counts = new ArrayList<Integer>();
        // the albums tab, shown first, lists the one album; the songs tab both songs
        app.until(() -> counts(music, counts).contains(1), 30000);
        click(music.getWindow().getDecorView(), music.getString(R.string.section_title_songs));
        app.until(() -> counts(music, counts).contains(2), 30000);
        // Tapping the songs tab must leave the music screen on top.
        assertSame(music, app.top());

        // a long-pressed song starts the action mode; a tap on the other adds it to the selection and plays nothing
        AbsListView songs = listOf(music.getWindow().getDecorView(), 2);
        // The long-click listener is called directly, with row 0 as the view.
        songs.getOnItemLongClickListener().onItemLongClick(songs, songs.getChildAt(0), 0, songs.getItemIdAtPosition(0));
        app.pump(300);
        // Drains earlier starts, so the null check below sees only a start made by the tap.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
        }
        songs.performItemClick(songs.getAdapter().getView(1, null, songs), 1, 1);
        app.pump(300);
        // The title is on the platform ActionMode inside the support ActionMode that the fragment
        // keeps in its private actionMode field. Reflection reads both, taking the long-click
        // listener to be that fragment.
        Field mode = AbstractDataFragment.class.getDeclaredField("actionMode");
        Field platform = android.support.v7.view.ActionMode.class.getDeclaredField("mPlatformMode");
        mode.setAccessible(true);
        platform.setAccessible(true);
        android.view.ActionMode selection = (android.view.ActionMode) platform.get(mode.get(songs.getOnItemLongClickListener()));
        assertEquals("2 selected", selection.getTitle());
        // A tap during selection adds to the selection and starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // the long-pressed song's row shows the selection mark, and not once the selection ends
        assertEquals(View.VISIBLE, mark(songs));
        selection.finish();
        app.pump(300);
        // Once the selection ends, the mark is GONE, not just INVISIBLE.
        assertEquals(View.GONE, mark(songs));

        // a tapped song goes to the music service; the phone starts it, its player streams the vault's MP3
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every data source is reported as a 60000 ms track, and this is set before the tap so the
        // player can prepare it.
        songs.performItemClick(songs.getAdapter().getView(0, null, songs), 0, 0);
        app.pump(500);
        // Keeps the last PLAY_SONG_BY_HASHCODE start and drops all others.
        Intent play = null;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MusicService.ACTION_PLAY_SONG_BY_HASHCODE.equals(started.getAction())) {
                play = started;
            }
        }
        // Flags 0 and startId 1, as the platform would deliver the start.
        service.onStartCommand(play, 0, 1);
        app.until(() -> service.getState() == MusicPlayerListener.State.Playing, 10000);
        assertEquals("One", title());

        // back home, the mini player shows the song; tapping it opens the play-now screen
        music.finish();
        app.pump(300);
        View mini = app.top().findViewById(R.id.mini_music_player_frame);
        app.until(() -> mini.isShown() && "One".contentEquals(songTitle(mini)), 10000);
        // media_nav is the part of the mini player whose tap opens play-now.
        mini.findViewById(R.id.media_nav).performClick();
        app.pump(300);
        // Checked once, after a 300 ms pump, not polled.
        assertTrue(app.top() instanceof PlayNowActivity);
        View playNow = app.top().getWindow().getDecorView();
        // it shows the playing song over the play-now queue of both songs
        app.until(() -> "One".contentEquals(songTitle(playNow)) && listOf(playNow, 2) != null, 10000);

        // next and previous follow the list
        playNow.findViewById(R.id.forward_button).performClick();
        // Each wait needs both the service's current item and the screen's title to agree.
        app.until(() -> "Two".equals(title()) && "Two".contentEquals(songTitle(playNow)), 10000);
        playNow.findViewById(R.id.rewind_button).performClick();
        app.until(() -> "One".equals(title()) && "One".contentEquals(songTitle(playNow)), 10000);

        // home's mini player drives the service
        app.top().finish();
        app.pump(300);
        mini.findViewById(R.id.forward_button).performClick();
        app.until(() -> "Two".equals(title()) && "Two".contentEquals(songTitle(mini)), 10000);
        mini.findViewById(R.id.play_pause_button).performClick();
        // Pressed while playing, play_pause pauses the service.
        app.until(() -> service.getState() == MusicPlayerListener.State.Paused, 10000);
    }

    /** The visibility of the first row's selection mark, the rows laid out again as the next frame does. */
    private int mark(AbsListView list) throws Exception {
        relayout(list);
        app.pump(300);
        // Row 0 is the long-pressed song.
        return list.getChildAt(0).findViewById(R.id.multsel_view).getVisibility();
    }

    private String title() {
        // The service's current item is the reference for which song is playing.
        return service.getCurrentItem().getSongDescriptionItem().getTitle();
    }

    private static CharSequence songTitle(View player) {
        return ((TextView) player.findViewById(R.id.song_title)).getText();
    }

    /** Taps the tile of home that shows the title. */
    private static boolean tapTile(View view, String title) {
        // Matches a shown SnapshotView by its snapshot_title and clicks its click area. The first
        // match in depth-first order ends the search; the method returns false when no tile
        // matches.
        if (view instanceof SnapshotView && view.isShown()
                && title.contentEquals(((TextView) view.findViewById(R.id.snapshot_title)).getText())) {
            return view.findViewById(R.id.snapshot_click_area).performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapTile(((ViewGroup) view).getChildAt(i), title)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AbsListView listOf(View view, int count) {
        // The first shown list with exactly count items, searched depth first; null if none, so
        // the polls keep retrying.
        if (view instanceof AbsListView && view.isShown() && ((AbsListView) view).getCount() == count) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = listOf(((ViewGroup) view).getChildAt(i), count);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Requests layout, then collects the item count of every shown list. The same list object is
     * cleared and returned, so a poll can test it with contains.
     */
    private List<Integer> counts(Activity screen, List<Integer> counts) {
        relayout(screen.getWindow().getDecorView());
        counts.clear();
        listCounts(screen.getWindow().getDecorView(), counts);
        return counts;
    }

    private static boolean click(View view, String text) {
        // Clicks the first shown TextView whose text equals text, such as the songs tab's title;
        // returns false if there is none.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void listCounts(View view, List<Integer> counts) {
        // A shown list ends the search on its branch, so lists nested inside it are not counted.
        if (view instanceof AbsListView && view.isShown()) {
            counts.add(((AbsListView) view).getCount());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                listCounts(((ViewGroup) view).getChildAt(i), counts);
            }
        }
    }

    /** A layout pass, as the display's next frame gives it. */
    private static void relayout(View view) {
        // requestLayout only flags the views; the layout pass runs the next time the main looper
        // runs.
        view.requestLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                relayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
