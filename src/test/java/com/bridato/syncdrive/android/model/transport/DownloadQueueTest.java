/*
 * Drives a DownloadQueue's pause bookkeeping through its event methods and checks the pause
 * reasons after each step. JUnit creates a new test instance for each test, so every test starts
 * from a fresh queue with no reasons set.
 */
package com.bridato.syncdrive.android.model.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.LogImpl;
import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The download queue's pause rules: reasons stack, only the last resume restarts the queue, the
 * network permission and the user's roaming and low-battery overrides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadQueueTest {

    /**
     * The pause reasons are distinct single bits, compared with getPauseReasons; WIFI and MOBILE
     * are network types, so WIFI and DISCONNECTED sharing the value 1 means nothing.
     */
    private static final int DISCONNECTED = 1;
    private static final int ROAMING = 128;
    private static final int BATTERY_LOW = 256;
    private static final int NETWORK_NOT_ALLOWED = 2048;
    private static final int WIFI = 1;
    private static final int MOBILE = 0;

    private final Log log = new LogImpl();
    // Only the pause rules run here: no download is queued, so the task, cache and state
    // collaborators are left out; SyncUtils only handles the wake lock.
    private final DownloadQueue queue = new DownloadQueue(RuntimeEnvironment.getApplication(), null,
            null, log, null, new Converter(), null,
            new SyncUtils(null, null, null, log, null, null, null, null, null, null, null, null, null,
                    null, null, null),
            null, null, null,
            new WifiStatusProvider((WifiManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.WIFI_SERVICE), null, null, log, null),
            (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE),
            null);

    @Test
    public void reasonsStackAndOnlyTheLastResumeRestarts() {
        // pauseFor answers true only when it takes the queue from running to paused. resumeFor
        // answers true only when it removes the last reason, which here happens once both
        // BATTERY_LOW and DISCONNECTED are gone.
        assertTrue(queue.pauseFor(BATTERY_LOW));
        assertFalse(queue.pauseFor(DISCONNECTED));

        assertFalse(queue.resumeFor(BATTERY_LOW));
        assertEquals(DISCONNECTED, queue.getPauseReasons());
        assertTrue(queue.resumeFor(DISCONNECTED));
        assertEquals(0, queue.getPauseReasons());
        // Downloads go on through a phone call.
        queue.onCallStarted();
        assertEquals(0, queue.getPauseReasons());
    }

    @Test
    public void networkOutsideTheAllowedOnesPausesUntilAnAllowedOneConnects() {
        // The mask holds the bit 1 << type for each allowed type, which is 2 for Wi-Fi alone, so a
        // mobile connection falls outside it.
        queue.setAllowedNetworks(1 << WIFI, 0);

        queue.onConnected(MOBILE);
        assertEquals(NETWORK_NOT_ALLOWED, queue.getPauseReasons());

        // A disconnect replaces the not-allowed reason rather than adding to it, and an allowed
        // connection then clears every reason.
        queue.onDisconnected();
        assertEquals(DISCONNECTED, queue.getPauseReasons());

        queue.onConnected(WIFI);
        assertEquals(0, queue.getPauseReasons());
    }

    @Test
    public void roamingWithoutWifiPausesUnlessTheUserOverrides() {
        queue.onRoaming();
        assertEquals(ROAMING, queue.getPauseReasons());

        // The user's override lifts the roaming pause at once.
        queue.verifyNetworkPermission(ROAMING);
        assertEquals(0, queue.getPauseReasons());
    }

    @Test
    public void lowBatteryPausesUnlessTheUserOverrides() {
        queue.onBatteryLow();
        assertEquals(BATTERY_LOW, queue.getPauseReasons());

        // Once overridden, a further low-battery event adds no reason.
        queue.verifyNetworkPermission(BATTERY_LOW);
        assertEquals(0, queue.getPauseReasons());
        queue.onBatteryLow();
        assertEquals(0, queue.getPauseReasons());

        // A battery back to normal drops the override.
        queue.onBatteryOk();
        queue.onBatteryLow();
        assertEquals(BATTERY_LOW, queue.getPauseReasons());
    }
}
