/*
 * Tests the Wi-Fi only backup. The test sets the network setting through the settings dialog,
 * switches the phone to mobile data, takes a picture and fires the app's backup alarm. Nothing may
 * upload until the phone joins Wi-Fi. Robolectric only records started services, so
 * phoneRunsServices drains that queue, builds and starts SyncService and WaitForWifiService, and
 * destroys any that stopped themselves. The running list keeps the built services between calls,
 * and the test calls phoneRunsServices on every poll so services started later also run.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.RadioButton;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.PhoneProviders;
import com.bridato.syncdrive.android.model.util.AlarmReceiver;
import com.bridato.syncdrive.android.model.util.sync.SyncService;
import com.bridato.syncdrive.android.model.util.sync.WaitForWifiService;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.VaultStandIn;

/**
 * Job 10, wait for Wi-Fi: from home, the settings' network row sets backup to Wi-Fi only; on mobile data the backup
 * alarm leaves a new picture on the phone and waits; when the phone joins Wi-Fi the app's wait service starts the
 * backup and the picture reaches the vault.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiWaitBackupJobTest {

    private SignedInApp app;
    /**
     * Services started by phoneRunsServices and not yet stopped by themselves, kept across its
     * calls.
     */
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShareToUploadJobTest.phoneReadyForTransfers();
        // SMS, call log and MMS providers are registered before the app reaches home; the first
        // two are also stored on PhoneProviders.
        PhoneProviders.sms = Robolectric.setupContentProvider(PhoneProviders.Sms.class, "sms");
        PhoneProviders.calls = Robolectric.setupContentProvider(PhoneProviders.Calls.class, "call_log");
        Robolectric.setupContentProvider(AutoBackupJobTest.NoMms.class, "mms");
        // signed in from the launcher, on home
        app = SignedInApp.home();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void pictureWaitsForWifiThenIsBackedUp() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        String lcid = app.nab.wsg.user(NabCloud.USER).lcid;

        // the sliding menu's settings, its network row: Wi-Fi only, then OK
        ToolsJobTest.menu(app, R.string.sliding_menu_settings);
        NabSettingsActivity settings = (NabSettingsActivity) app.top();
        ListView rows = settings.getSettingsFragment().getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Clicks the settings row whose _id is 1 with a null view; the dialog it opens is then
            // read back with getLatestDialog.
            if (((SettingsRow) rows.getAdapter().getItem(i))._id == 1) {
                rows.performItemClick(null, i, i);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioButton wifiOnly = dialog.findViewById(R.id.radioNetwork_01);
        wifiOnly.performClick();
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        // Gives the saved setting time to apply before the network changes.
        app.pump(1000);

        // the phone leaves Wi-Fi for mobile data, and its camera takes a picture
        mobileData(phone);
        app.pump(500);
        byte[] bytes = new byte[500];
        // A fixed seed; the vault copy is compared against this exact array at the end.
        new Random(5).nextBytes(bytes);
        // Writes the picture and notifies media store observers.
        File picture = ZeroClickUploadJobTest.takePicture("market.jpg", bytes);

        // the backup alarm comes: on mobile data the app waits for Wi-Fi, and nothing is uploaded
        backupAlarm(phone);
        // Waits up to 30 s for a call that sees WaitForWifiService started, which shows the alarm
        // chose to wait.
        app.until(this::phoneRunsServices, 30000);
        // Three more seconds and one more service run give any upload started by mistake time to
        // land, so the empty vault below means nothing was sent.
        app.pump(3000);
        phoneRunsServices();
        assertTrue(app.vault.getFiles(lcid).isEmpty());

        // the phone joins Wi-Fi
        app.connectWifi();
        // Each poll runs the services started since the last one, so a sync started after Wi-Fi
        // joins can actually upload.
        app.until(() -> {
            phoneRunsServices();
            return !app.vault.getFiles(lcid).isEmpty();
        }, 60000);
        // Only one picture was taken, so the vault's first file must be it.
        VaultStandIn.VaultFile stored = app.vault.getFiles(lcid).get(0);
        assertEquals(picture.getName(), stored.name);
        assertArrayEquals(bytes, app.vault.getContent(stored.contentToken));
    }

    /**
     * The phone runs the services the app started (its sync service and its wait for Wi-Fi), and destroys those that
     * stopped themselves; true when the app started the wait for Wi-Fi.
     */
    private boolean phoneRunsServices() {
        boolean waits = false;
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // An intent with no component counts as "" and matches neither service, so it is
            // dropped.
            String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
            if (name.equals(SyncService.class.getName())) {
                // Creates the service and delivers the start intent with flags 0 and start id 1.
                running.add(Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1));
            } else if (name.equals(WaitForWifiService.class.getName())) {
                running.add(Robolectric.buildService(WaitForWifiService.class, started).create().startCommand(0, 1));
                waits = true;
            }
        }
        // Iterates over a copy, since stopped services are removed from running inside the loop.
        for (ServiceController<? extends Service> service : new ArrayList<>(running)) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                running.remove(service);
                service.destroy();
            }
        }
        // True only when this call itself saw a wait start; a later call with nothing new returns
        // false.
        return waits;
    }

    /** The phone's Wi-Fi goes off; mobile data stays the active network. */
    private static void mobileData(Application phone) {
        ((WifiManager) phone.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        ConnectivityManager cm = (ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported disconnected and mobile connected, with mobile as the active network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // Sets the type name by reflection, so getTypeName() on this info reports it.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(mobile);
        // The connectivity broadcast carries the mobile info, so receivers learn of the change.
        phone.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
    }

    /** The backup alarm the app set goes off. */
    private static void backupAlarm(Application phone) throws Exception {
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) phone.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms with no PendingIntent are skipped; the rest are matched by the class of their
            // saved intent.
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                // send() fires the PendingIntent, and every matching alarm is fired, not only the
                // first.
                alarm.operation.send();
                fired = true;
            }
        }
        // Fails the test if no scheduled alarm targets AlarmReceiver.
        assertTrue("the app set its backup alarm", fired);
    }
}
