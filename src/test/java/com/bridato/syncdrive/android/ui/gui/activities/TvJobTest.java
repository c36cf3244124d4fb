/*
 * After sign-in a TvStandIn is registered on the app's nab cloud and shows PIN 4711, which is
 * entered on TvAuthActivity; the test waits for a session and the screen finishing. It then builds
 * VideoViewActivity for a MOVIE with content token video-1, sends a down and up touch, and waits
 * for that token in the session's displayed list. waitFor polls a condition, idling the main
 * looper between tries.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.TvStandIn;

/**
 * Job 13: from home, the menu's "Sign in to TV" screen opens a TV session with the PIN the TV shows; a tap on a video
 * then shows it on that TV.
 */
@RunWith(RobolectricTestRunner.class)
public class TvJobTest {

    private SignedInApp app;
    /**
     * Built with the test and registered in setUp once the app's cloud exists.
     */
    private final TvStandIn tv = new TvStandIn();

    @Before
    public void setUp() throws Exception {
        // signed in from the launcher, on home
        app = SignedInApp.home();
        tv.register(app.nab.cloud);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void tvPinOpensASessionAndATappedVideoShowsOnTheTv() throws Exception {
        tv.showPin("4711");
        // as home's sliding menu opens it
        TvAuthActivity auth = (TvAuthActivity) app.open(new Intent(app.top(), TvAuthActivity.class));

        ((TextView) auth.findViewById(R.id.tv_authorizationCode)).setText("4711");
        auth.findViewById(R.id.first_button).performClick();
        waitFor(() -> tv.session("4711") != null && auth.isFinishing());

        // a tap on a video shows it on the TV
        QueryDto query = new QueryDto();
        query.setTypeOfItem("MOVIE");
        Intent video = new Intent(RuntimeEnvironment.getApplication(), VideoViewActivity.class)
                .putExtra("content_token", "video-1").putExtra("MODE", 1).putExtra("query_dto_key", query);
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, video).setup().get();
        // Down at 0 ms and up at 50 ms at the same point make a short tap.
        player.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        player.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Runs main-looper work due within the next second, such as tasks the tap posted with a
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> tv.session("4711").displayed.contains("video-1"));
    }

    /**
     * Fails after 10000 ms of wall time; each round idles the main looper so posted work runs,
     * then sleeps 10 ms so other threads can progress.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
