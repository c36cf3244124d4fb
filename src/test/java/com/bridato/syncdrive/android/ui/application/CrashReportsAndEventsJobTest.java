package com.bridato.syncdrive.android.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welmerix.appenrich.android.sdk.sync.SyncService;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.AcraStandIn;
import standin.cloud.AppenrichStandIn;
import standin.cloud.CloudStandIn;

/**
 * Job 25: a crash after sign-in reaches the crash-report server the settings name; at its start the app
 * takes its events config from the events server and sends its event points there.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportsAndEventsJobTest {

    private final SyncDrive app = (SyncDrive) RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    private final AcraStandIn crashes = new AcraStandIn();
    private final AppenrichStandIn events = new AppenrichStandIn();

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(CloudStandIn.PORT);
        crashes.register(cloud);
        events.register(cloud);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void crashAfterSignInIsReported() throws Exception {
        app.mAuthenticationStorage.setShortLivedToken("token-1");
        app.mAuthenticationStorage.setDvUserUid("user-1");
        app.onAuthenticationSucceeded(); // as sign-in reports it
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        });
        crashing.start();
        crashing.join(20000);

        waitFor(() -> !crashes.reports().isEmpty());
        AcraStandIn.Report report = crashes.reports().get(0);
        assertTrue(report.json, report.json.contains("broken on purpose"));
        assertEquals("token-1", report.token);
        assertEquals("user-1", report.lcid);
    }

    @Test
    public void startSyncsConfigAndEventsWithTheEventsServer() {
        events.setConfig("mediamanager", "{\"ratingLogic\":\"total[ALL] >= 3\"}");
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);

        waitFor(() -> events.events("mediamanager").size() == 1);
        Map<String, String> sent = events.events("mediamanager");
        assertTrue(sent.toString(), sent.values().iterator().next().contains("total[ALL]"));
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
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
