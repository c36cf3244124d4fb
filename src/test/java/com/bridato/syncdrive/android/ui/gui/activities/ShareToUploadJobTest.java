package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;

import com.bridato.syncdrive.android.model.nab.NabCloud;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.cloud.VaultStandIn;

/**
 * Job 4: signed in, the user shares pictures from another app (the gallery's "share" to this app, SEND_MULTIPLE
 * and SEND); the app uploads them through the vault's content, query and finalize calls, and they list on the vault.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToUploadJobTest {

    private SignedInApp app;

    /** The phone's part for transfers: storage mounted with room, the battery charged. */
    static void phoneReadyForTransfers() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File root : new File[] {new File("/"), Environment.getExternalStorageDirectory(),
                application.getExternalCacheDir(), application.getExternalFilesDir(null), application.getFilesDir()}) {
            ShadowStatFs.registerStats(root, 100000, 50000, 50000);
        }
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** A picture in the camera folder, of the given size. */
    static File picture(String name, int size) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        byte[] bytes = new byte[size];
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
        String lcid = app.nab.wsg.user(NabCloud.USER).lcid;
        // larger than an upload chunk: sent in chunks; the other in one request with its metadata
        File beach = picture("beach.jpg", 1200);
        File dune = picture("dune.jpg", 100);
        File hills = picture("hills.jpg", 300);
        ArrayList<Uri> two = new ArrayList<Uri>();
        two.add(Uri.fromFile(beach));
        two.add(Uri.fromFile(dune));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        app.open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").setPackage(pkg)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
        app.until(() -> app.vault.getFiles(lcid).size() == 2, 60000);
        app.open(new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage(pkg)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(hills)));
        app.until(() -> app.vault.getFiles(lcid).size() == 3, 60000);

        for (File picture : new File[] {beach, dune, hills}) {
            VaultStandIn.VaultFile stored = null;
            for (VaultStandIn.VaultFile file : app.vault.getFiles(lcid)) {
                stored = file.name.equals(picture.getName()) ? file : stored;
            }
            assertEquals("image/jpeg", stored.attributes.get("Mime-Type"));
            assertArrayEquals(Files.readAllBytes(picture.toPath()), app.vault.getContent(stored.contentToken));
        }
        List<String> requests = app.vault.getRequests();
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /dv/user/" + lcid + "/content/query?checksum=")));
        assertTrue(requests.stream().anyMatch(r -> r.equals("POST /dv/user/" + lcid + "/content")));
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("POST /dv/user/" + lcid + "/repository/"
                + VaultStandIn.REPOSITORY + "/file?")));
    }
}
