/*
 * Tests that tapping a video hands it to another app as a URL the vault serves. setUp reuses
 * homeWithMedia, so the vault holds two videos. The test registers a player activity for http
 * video, opens the Videos tile and its All videos tab, and taps the first video. It then checks
 * the outgoing ACTION_VIEW intent.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static com.bridato.syncdrive.android.ui.gui.activities.VaultBrowseJobTest.tab;
import static com.bridato.syncdrive.android.ui.gui.activities.VaultBrowseJobTest.tap;
import static com.bridato.syncdrive.android.ui.gui.activities.VaultBrowseJobTest.tile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridato.syncdrive.android.ui.SignedInApp;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 3, a video: from home's videos tile, a tapped video goes to the phone's player as the vault's stream of
 * that video (its content token, the signed-in token).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayJobTest {

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = VaultBrowseJobTest.homeWithMedia();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aTappedVideoPlaysFromTheVault() throws Exception {
        // the phone's video player
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Play");
        // Registers the player so an ACTION_VIEW for http video resolves to it; without a match
        // the app would find no activity to hand the video to.
        shadowOf(app.top().getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataType("video/*");
        shadowOf(app.top().getPackageManager()).addIntentFilterForActivity(player, filter);

        tile(app, "Videos");
        tap(app, tab(app, "All videos", 2), 0);
        // otherApps collects the intents the app sent outside itself; the first one must be the
        // play request.
        app.until(() -> !app.otherApps.isEmpty(), 20000);
        Intent play = app.otherApps.get(0);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // In the URL's path, segment 1 must be "alternate" and segment 2 is the content token,
        // which must map to the MP4 bytes on the vault.
        assertEquals("alternate", play.getData().getPathSegments().get(1));
        String token = play.getData().getPathSegments().get(2);
        assertArrayEquals(VaultBrowseJobTest.MP4, app.vault.getContent(token));
        // Fetches the URL over HTTP, so the vault must actually serve the same bytes the token
        // maps to.
        try (InputStream stream = new URL(play.getDataString()).openStream()) {
            assertArrayEquals(VaultBrowseJobTest.MP4, stream.readAllBytes());
        }
    }
}
