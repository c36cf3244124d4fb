/*
 * Tests sharing pictures into the app and their upload to the vault. Static helpers ready the
 * phone, set the battery by sticky broadcast, find a notification's intent by action and write
 * seeded pictures; other tests reuse phoneReadyForTransfers, battery and notificationIntent. The
 * test shares two pictures at battery 10, opens the status screen from the notification and checks
 * nothing is stored, then sets 90 and waits for two vault files and shares a third. It checks each
 * file's type and bytes and the vault requests, then shares a stream that fails and a good picture
 * and expects only the good one added.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.cloud.VaultStandIn;

/**
 * Jobs 4 and 5: signed in, the user shares pictures from another app (the gallery's "share" to this app, SEND_MULTIPLE
 * and SEND); the app uploads them through the vault's content, query and finalize calls, and they list on the vault.
 * While the battery is low the transfer waits, and the status screen its notification opens says why.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToUploadJobTest {

    /**
     * Signed-in app built in setUp and stopped in tearDown.
     */
    private SignedInApp app;

    /** The phone's part for transfers: the app installed signed, storage mounted with room, the battery charged. */
    public static void phoneReadyForTransfers() {
        Application application = RuntimeEnvironment.getApplication();
        // Sets a fixed signature on the package info, so the installed app reports one.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02})};
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every storage root the app may query reports 100000 blocks with 50000 free and
        // available, so free-space checks find room.
        for (File root : new File[] {new File("/"), Environment.getExternalStorageDirectory(),
                application.getExternalCacheDir(), application.getExternalFilesDir(null), application.getFilesDir()}) {
            ShadowStatFs.registerStats(root, 100000, 50000, 50000);
        }
        // 90 percent, well above the level of 10 that the share test uses to make a transfer wait.
        battery(90);
    }

    /** The phone's battery level, in percent, as its sticky broadcast tells it. */
    static void battery(int level) {
        // Sticky, so a receiver registered later still gets the latest level; with EXTRA_SCALE 100
        // the level is the percentage.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The intent a shown notification opens, if one opens the given action. */
    static Intent notificationIntent(String action) {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notification whose contentIntent wraps an intent with this action, or
        // null when none does, which lets callers poll for it.
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            Intent opens = notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
            if (opens != null && action.equals(opens.getAction())) {
                return opens;
            }
        }
        return null;
    }

    /** A picture in the camera folder, of the given size. */
    static File picture(String name, int size) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        byte[] bytes = new byte[size];
        // Seeded with the name's hash, so a name always gives the same bytes; comparisons read the
        // file back rather than rely on the seed.
        new Random(name.hashCode()).nextBytes(bytes);
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        phoneReadyForTransfers();
        // signed in from the launcher, on home
        app = SignedInApp.home();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void sharedPicturesAreUploadedToTheVault() throws Exception {
        // Vault files are listed per lcid, so every wait below counts only this user's files.
        String lcid = app.nab.wsg.user(NabCloud.USER).lcid;
        // larger than an upload chunk: sent in chunks; the other in one request with its metadata
        File beach = picture("beach.jpg", 1200);
        File dune = picture("dune.jpg", 100);
        File hills = picture("hills.jpg", 300);
        ArrayList<Uri> two = new ArrayList<Uri>();
        two.add(Uri.fromFile(beach));
        two.add(Uri.fromFile(dune));
        Application phone = RuntimeEnvironment.getApplication();
        // shared while the battery is low: the transfer waits, and its notification opens the status screen that says so
        battery(10);
        // Shared while the level is 10; the app takes the share but the transfer must wait.
        app.open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").setPackage(phone.getPackageName())
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
        // A one-element array lets the lambda hand the found intent out of the wait.
        Intent[] status = new Intent[1];
        // Polls up to 30000 until the upload notification is posted and keeps the intent it opens.
        app.until(() -> (status[0] = notificationIntent("com.vcast.mediamanager.UPLOAD_STATUS")) != null, 30000);
        Activity screen = app.open(status[0]);
        // The whole text of the screen is searched for the low-battery message string.
        app.until(() -> SignedInApp.text(screen.getWindow().getDecorView())
                .contains(phone.getString(R.string.upload_low_battery_msg)), 10000);
        // While the level stays 10 the status screen stays open and the vault has no file.
        assertFalse(screen.isFinishing());
        assertTrue(app.vault.getFiles(lcid).isEmpty());
        // charged, the transfer goes on
        battery(90);
        // Raising the level to 90 must let both waiting uploads finish with no new share.
        app.until(() -> app.vault.getFiles(lcid).size() == 2, 60000);
        app.open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage(phone.getPackageName())
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(hills)));
        app.until(() -> app.vault.getFiles(lcid).size() == 3, 60000);

        // For each picture the last vault file with its name is kept; a missing one leaves stored
        // null and fails on the next line.
        for (File picture : new File[] {beach, dune, hills}) {
            VaultStandIn.VaultFile stored = null;
            for (VaultStandIn.VaultFile file : app.vault.getFiles(lcid)) {
                stored = file.name.equals(picture.getName()) ? file : stored;
            }
            assertEquals("image/jpeg", stored.attributes.get("Mime-Type"));
            // Bytes are compared with the vault's content by contentToken, covering the chunked
            // 1200-byte beach.jpg as well as the smaller ones.
            assertArrayEquals(Files.readAllBytes(picture.toPath()), app.vault.getContent(stored.contentToken));
        }
        List<String> requests = app.vault.getRequests();
        // The request log must show a checksum query, a POST of content and a POST to the
        // repository's file call.
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /dv/user/" + lcid + "/content/query?checksum=")));
        assertTrue(requests.stream().anyMatch(r -> r.equals("POST /dv/user/" + lcid + "/content")));
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("POST /dv/user/" + lcid + "/repository/"
                + VaultStandIn.REPOSITORY + "/file?")));

        // another app's picture whose stream breaks off after its first bytes is not uploaded cut short
        Uri broken = Uri.parse("content://com.example.gallery/picture/7");
        // The registered stream yields 600 zero bytes and then throws IOException on the next
        // read, so a reader sees a failure instead of a clean end.
        shadowOf(phone.getContentResolver()).registerInputStream(broken, new SequenceInputStream(
                new ByteArrayInputStream(new byte[600]), new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("stream closed by the other app");
                    }
                }));
        app.open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage(phone.getPackageName())
                .putExtra(Intent.EXTRA_STREAM, broken));
        // A good picture is shared after the broken one; waiting for it gives a point after which
        // the count can be checked.
        File cliffs = picture("cliffs.jpg", 300);
        app.open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage(phone.getPackageName())
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cliffs)));
        app.until(() -> app.vault.getFiles(lcid).stream().anyMatch(f -> f.name.equals("cliffs.jpg")), 60000);
        // Three earlier files plus cliffs.jpg; a fifth would be the broken picture stored cut
        // short.
        assertEquals(4, app.vault.getFiles(lcid).size());
    }
}
