/*
 * Drives the app under Robolectric from sign-in to a new picture being stored in the vault. setUp
 * readies the phone and its providers before SignedInApp.home() signs in, and tearDown stops that
 * app. The test adds a media-store row and writes its file, then fires every scheduled alarm whose
 * PendingIntent names AlarmReceiver. Inside app.until it starts each SyncService intent the phone
 * queued and destroys services that stopped themselves, until the vault lists a file for the
 * user's lcid. The stored name and bytes must then match the picture.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.PhoneProviders;
import com.bridato.syncdrive.android.model.util.AlarmReceiver;
import com.bridato.syncdrive.android.model.util.sync.SyncService;
import com.bridato.syncdrive.android.ui.SignedInApp;

import java.io.File;
import java.nio.file.Files;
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

import standin.cloud.VaultStandIn;

/**
 * Job 10: signed in with photos backup on (as the sign-up leaves it), a new picture in the phone's media store is
 * backed up to the vault when the app's backup alarm comes (its alarm receiver and sync service, which hands the
 * upload on as it ends).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoBackupJobTest {

    /**
     * Signed-in app under test, built in setUp and stopped in tearDown; its nab gives the user's
     * lcid and its vault the stored files.
     */
    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        // Reuses the share test's phone setup (signed package, mounted storage with room, charged
        // battery), so the backup runs under the same phone conditions.
        ShareToUploadJobTest.phoneReadyForTransfers();
        // The sms and call-log providers are registered and kept in PhoneProviders' static fields
        // before sign-in, so code reading them finds their tables.
        PhoneProviders.sms = Robolectric.setupContentProvider(PhoneProviders.Sms.class, "sms");
        PhoneProviders.calls = Robolectric.setupContentProvider(PhoneProviders.Calls.class, "call_log");
        // An mms authority is registered with AutoBackupJobTest.NoMms, so queries against mms
        // resolve to a provider.
        Robolectric.setupContentProvider(AutoBackupJobTest.NoMms.class, "mms");
        // signed in from the launcher, on home
        app = SignedInApp.home();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void newPictureIsBackedUpByTheAlarm() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        // Vault files are listed per lcid, so the wait and the assertions look only at this user's
        // files.
        String lcid = app.nab.wsg.user(NabCloud.USER).lcid;
        // the phone's camera takes a picture: its row in the media store, and the file at the path the store gives it
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "harbour.jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.SIZE, 400);
        row.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // The resolver fills in the DATA column for the new row; it is read back below instead of
        // choosing a path, so the file sits at the path the store reports.
        Uri uri = phone.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File picture;
        try (Cursor cursor = phone.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            // Only DATA was asked for, so it is column 0; moveToFirst must come before the read.
            picture = new File(cursor.getString(0));
        }
        byte[] bytes = new byte[400];
        // The fixed seed 7 gives the same 400 bytes on every run, matching the SIZE of 400 in the
        // row; the final comparison uses this array.
        new Random(7).nextBytes(bytes);
        // The camera folder may not exist yet in the test file system, so it is made before the
        // write.
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), bytes);

        // the backup alarm the app set comes; the phone runs the service the app starts
        boolean fired = false;
        // Every scheduled alarm is scanned; one qualifies only when its PendingIntent's saved
        // intent names AlarmReceiver explicitly, so alarms with no operation or an implicit intent
        // are skipped, and each match is fired.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) phone.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                // send() delivers the saved broadcast to AlarmReceiver, as the alarm going off
                // would.
                alarm.operation.send();
                fired = true;
            }
        }
        // Fails at once when no AlarmReceiver alarm was set, instead of running out the wait
        // below.
        assertTrue("the app set its backup alarm", fired);
        // Services started and not yet destroyed, kept across the polls of app.until.
        List<ServiceController<SyncService>> running = new ArrayList<>();
        // Robolectric records startService calls without running them, so each poll drains that
        // queue and runs the services itself; polling stops when the vault lists a file or the
        // 60000 limit passes.
        app.until(() -> {
            for (Intent started; (started = shadowOf(phone).getNextStartedService()) != null; ) {
                if (started.getComponent() != null && SyncService.class.getName().equals(started.getComponent().getClassName())) {
                    // Each SyncService intent gets its own controller, created and given
                    // startCommand with flags 0 and start id 1.
                    running.add(Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1));
                }
            }
            // a service that stopped itself is destroyed, as the phone does
            for (ServiceController<SyncService> service : new ArrayList<>(running)) {
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    running.remove(service);
                    service.destroy();
                }
            }
            return !app.vault.getFiles(lcid).isEmpty();
        }, 60000);
        // get(0) relies on the picture being the user's only vault file.
        VaultStandIn.VaultFile stored = app.vault.getFiles(lcid).get(0);
        assertEquals(picture.getName(), stored.name);
        // The content is fetched by contentToken, so the bytes compared are those the vault holds,
        // not the local file.
        assertArrayEquals(bytes, app.vault.getContent(stored.contentToken));
    }
}
