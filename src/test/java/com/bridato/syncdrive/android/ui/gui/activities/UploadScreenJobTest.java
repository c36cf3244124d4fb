/*
 * Tests the upload screen from a signed-in home screen. The test puts two pictures into the
 * phone's media store, each with its own seeded random bytes. It opens the Upload row, picks the
 * Photos row, selects both grid items and presses the back up button. It then reads the vault's
 * stored files and request log. Each picture's MIME type and bytes must match its file, and the
 * log must hold a checksum query, a content post and a repository file post. setUp calls
 * ShareToUploadJobTest.phoneReadyForTransfers before SignedInApp.home(), and tearDown stops the
 * app after each test.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.VaultStandIn;

/**
 * Job 4 from home: the sliding menu's Upload row opens the upload screen; its Photos row lists the phone's pictures,
 * the user picks both and taps Back up; they are uploaded through the vault's content, query and finalize calls and
 * list on the vault with their bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadScreenJobTest {

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        // Runs before home() so that whatever phone state it sets is already in place when the app
        // starts.
        ShareToUploadJobTest.phoneReadyForTransfers();
        // signed in from the launcher, on home
        app = SignedInApp.home();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** A picture the camera took: its row in the media store, and its file at the path the store gives it. */
    private static File picture(String name, int size) throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.SIZE, size);
        row.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // The row is inserted first so the media store picks the file's location; the DATA column
        // is then read back instead of built, so the file is written exactly where the store's row
        // points.
        Uri uri = phone.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File picture;
        try (Cursor cursor = phone.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            picture = new File(cursor.getString(0));
        }
        // The array length equals the SIZE column, so the row and the file agree: 1200 bytes for
        // beach.jpg, 100 for dune.jpg.
        byte[] bytes = new byte[size];
        // Seeding with the name's hash makes each picture's bytes the same on every run but
        // different between the two names; the assertions read the file back, so they never depend
        // on this array.
        new Random(name.hashCode()).nextBytes(bytes);
        // Creates the folder the DATA path points into, since the write below fails if that folder
        // is missing.
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), bytes);
        return picture;
    }

    @Test
    public void picturesPickedOnTheUploadScreenReachTheVault() throws Exception {
        // The user's lcid keys the vault's file list and appears in every request path checked at
        // the end.
        String lcid = app.nab.wsg.user(NabCloud.USER).lcid;
        // larger than an upload chunk: sent in chunks; the other in one request with its metadata
        File beach = picture("beach.jpg", 1200);
        File dune = picture("dune.jpg", 100);

        // Opens the sliding menu row with this label; the screen on top must then be the upload
        // screen.
        ToolsJobTest.menu(app, R.string.sliding_menu_upload);
        assertTrue(app.top() instanceof UploadMediaActivity);
        // The list of media kinds is the first child of the fragment's root view; its row 0 must
        // be titled Photos before it is clicked.
        ListView kinds = (ListView) ((ViewGroup) ((UploadMediaActivity) app.top()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getView()).getChildAt(0);
        View photos = kinds.getAdapter().getView(0, null, kinds);
        assertEquals("Photos", ((TextView) photos.findViewById(R.id.title)).getText().toString());
        kinds.performItemClick(photos, 0, 0);
        // Waits up to 20 s until the grid is on top and holds exactly the two inserted pictures,
        // so the clicks below hit both.
        app.until(() -> app.top() instanceof GridActivity
                && ((GridView) app.top().findViewById(R.id.grid_view_0011)).getCount() == 2, 20000);
        GridView pictures = app.top().findViewById(R.id.grid_view_0011);
        // getView with a null convertView builds a fresh row for each position, and the click
        // carries that position's item id.
        for (int i = 0; i < 2; i++) {
            pictures.performItemClick(pictures.getAdapter().getView(i, null, pictures), i, pictures.getItemIdAtPosition(i));
        }
        // After the selection settles the vault must still be empty, which shows the upload waits
        // for the button rather than the picks.
        app.pump(300);
        assertTrue(app.vault.getFiles(lcid).isEmpty());
        app.click(R.id.backup_button_0245);
        // Waits up to 60 s, since the larger picture goes up in several requests.
        app.until(() -> app.vault.getFiles(lcid).size() == 2, 60000);

        for (File picture : new File[] {beach, dune}) {
            VaultStandIn.VaultFile stored = null;
            // Keeps the last vault file with this picture's name; if none matches, stored stays
            // null and the next line fails the test.
            for (VaultStandIn.VaultFile file : app.vault.getFiles(lcid)) {
                stored = file.name.equals(picture.getName()) ? file : stored;
            }
            assertEquals("image/jpeg", stored.attributes.get("Mime-Type"));
            assertArrayEquals(Files.readAllBytes(picture.toPath()), app.vault.getContent(stored.contentToken));
        }
        // Requests are logged as "METHOD path" strings, so each check matches a method and path
        // prefix.
        List<String> requests = app.vault.getRequests();
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /dv/user/" + lcid + "/content/query?checksum=")));
        assertTrue(requests.stream().anyMatch(r -> r.equals("POST /dv/user/" + lcid + "/content")));
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("POST /dv/user/" + lcid + "/repository/"
                + VaultStandIn.REPOSITORY + "/file?")));
    }
}
