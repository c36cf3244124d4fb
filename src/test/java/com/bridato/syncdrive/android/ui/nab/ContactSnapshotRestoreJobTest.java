/*
 * Backs up two phone contacts through the scheduled alarm, turns contacts backup off and deletes
 * every contact row on the phone. It then signs in again through the password screen, waits for
 * the snapshot notice, and taps Restore on the notice's screen. Each wait runs started services on
 * every poll, because the sync work runs in those services.
 */
package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.receiver.ContactsPushSyncJobTest;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 22, from home: two phone contacts backed up by the scheduled sync; contacts backup turned off
 * and the phone's contacts emptied; at the next sign-in the app finds the last sync's snapshot and
 * posts its notice, whose screen's "Restore" turns contacts backup on, rolls back to the snapshot
 * and brings both contacts back without deleting them in the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSnapshotRestoreJobTest {

    /**
     * Stays null if SignedInApp.home() throws, which is why tearDown checks it.
     */
    private SignedInApp app;

    @After
    public void tearDown() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void theSnapshotNoticeRestoresTheEmptiedPhonesContacts() throws Exception {
        app = SignedInApp.home();
        ContentResolver phone = RuntimeEnvironment.getApplication().getContentResolver();
        ContactsPushSyncJobTest.addPhoneContact("Ann", "Archer");
        ContactsPushSyncJobTest.addPhoneContact("Bob", "Baker");
        ContactsPushSyncJobTest.contactsBackup(app, true);
        // Firing the backup alarm's PendingIntent starts the sync. The wait then runs started
        // services until the cloud holds both contacts.
        ContactsPushSyncJobTest.backupAlarm().operation.send();
        app.until(() -> {
            app.nab.runStartedServices();
            return app.nab.syncMl.contacts(NabCloud.USER).size() == 2;
        }, 60000);
        app.pump(3000);

        ContactsPushSyncJobTest.contactsBackup(app, false);
        // Data rows are deleted before RawContacts, leaving the phone with no contacts.
        phone.delete(Data.CONTENT_URI, null, null);
        phone.delete(RawContacts.CONTENT_URI, null, null);
        // the installed app is signed; at its start it read the phone's id (which this phone got later)
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .signatures = new Signature[] { new Signature("30820101") };
        // The private mApiConfigManager is given the phone's current ANDROID_ID as its application
        // identifier.
        Field config = SyncDrive.class.getDeclaredField("mApiConfigManager");
        config.setAccessible(true);
        ((ApiConfigManager) config.get(application)).setApplicationIdentifier(
                Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID));
        // signed in again where the app asks for the password: the last sync's snapshot is found
        String pkg = application.getPackageName();
        app.open(new Intent(pkg + ".wifilogin").setPackage(pkg).putExtra("use_def_res_handler", true));
        app.until(() -> app.top().findViewById(R.id.login_password) != null, 30000);
        ((TextView) app.top().findViewById(R.id.login_password)).setText(NabCloud.PASSWORD);
        app.click(R.id.btn_sign_in);
        NotificationManager notices = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        app.until(() -> {
            app.nab.runStartedServices();
            // The wait polls for the notification with id 17900 while services run.
            return shadowOf(notices).getNotification(17900) != null;
        }, 60000);
        // Opening the intent saved in the notice's contentIntent shows the notice's screen, as a
        // tap on the notice would.
        app.open(shadowOf(shadowOf(notices).getNotification(17900).contentIntent).getSavedIntent());
        app.click(R.id.ok_import_button);
        app.until(() -> {
            app.nab.runStartedServices();
            return ContactsPushSyncJobTest.phoneHas("Ann") && ContactsPushSyncJobTest.phoneHas("Bob");
        }, 60000);
        // The cloud still holds two contacts, so the restore brought them back to the phone
        // without deleting any in the cloud.
        assertEquals(2, app.nab.syncMl.contacts(NabCloud.USER).size());
    }
}
