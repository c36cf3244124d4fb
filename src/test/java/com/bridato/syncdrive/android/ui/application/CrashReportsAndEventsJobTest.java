package com.bridato.syncdrive.android.ui.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.util.ACRAUtils;
import com.welmerix.appenrich.android.sdk.sync.SyncService;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.AcraStandIn;
import standin.cloud.AppenrichStandIn;
import standin.cloud.CloudStandIn;

/**
 * Job 25: a crash after signing in from the launcher reaches the crash-report server the settings name; at its start the app
 * takes its events config from the events server and sends its event points there.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportsAndEventsJobTest {

    private final SyncDrive app = (SyncDrive) RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;
    private SignedInApp signedIn;
    private final AcraStandIn crashes = new AcraStandIn();
    private final AppenrichStandIn events = new AppenrichStandIn();

    /**
     * Each test starts at most one of these, so both are null-checked.
     */
    @After
    public void tearDown() {
        if (signedIn != null) {
            signedIn.stop();
        }
        if (cloud != null) {
            cloud.stop();
        }
    }

    @Test
    public void crashAfterSignInIsReported() throws Exception {
        signedIn = SignedInApp.home();
        crashes.register(signedIn.nab.cloud);
        // The token is read before the crash so it can be compared with the one the report
        // carries.
        String token = app.mAuthenticationStorage.getShortLivedToken();
        // An uncaught exception on a separate thread goes to the default uncaught handler without
        // failing the test thread. join waits up to 20 s for it.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        });
        crashing.start();
        crashing.join(20000);

        // The report is delivered asynchronously, so the test polls until one arrives.
        waitFor(() -> !crashes.reports().isEmpty());
        AcraStandIn.Report report = crashes.reports().get(0);
        assertTrue(report.json, report.json.contains("broken on purpose"));
        assertEquals(token, report.token);
        assertEquals(signedIn.nab.wsg.user(NabCloud.USER).lcid, report.lcid);
    }

    @Test
    public void withNoServerSetReportsGoOverHttps() {
        ACRAUtils.setCustomUrl(null);
        try {
            assertTrue(ACRAUtils.getReportUrl(), ACRAUtils.getReportUrl().startsWith("https://"));
        } finally {
            ACRAUtils.setCustomUrl(app.mApiConfigManager.getAcraServerUrl());
        }
    }

    @Test
    public void startSyncsConfigAndEventsWithTheEventsServer() throws Exception {
        cloud = CloudStandIn.start(CloudStandIn.PORT);
        events.register(cloud);
        events.setConfig("mediamanager", "{\"ratingLogic\":\"total[ALL] >= 3\"}");
        // Takes the SyncService start that the app queued at launch, then runs it by hand.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        // create() followed by startCommand with flags 0 and start id 1.
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);

        // Exactly one event for "mediamanager" is the condition; more or fewer keep the wait going
        // until it times out.
        waitFor(() -> events.events("mediamanager").size() == 1);
        Map<String, String> sent = events.events("mediamanager");
        assertTrue(sent.toString(), sent.values().iterator().next().contains("total[ALL]"));
    }

    /**
     * Polls every 10 ms for up to 20 s, running the main looper's pending work each round. It
     * fails with "timed out" once the deadline passes, and an interrupt becomes an AssertionError.
     */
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
