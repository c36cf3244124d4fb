/*
 * Tests instant photo upload. The test turns it on in the settings' data classes dialog and starts
 * the zero-click upload service the app asked for. It waits until something observes the images
 * table, then takes a picture and waits for it to appear on the vault. No backup alarm is fired,
 * so only the observer path can upload. takePicture is also used by the Wi-Fi wait test, and
 * started can skip past other queued services.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.util.sync.ZeroClickUploadService;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.VaultStandIn;

/**
 * Job 10, zero-click upload: from home, the settings' data classes turn instant photo upload on; the media scanner
 * starts the zero-click upload service, and a picture the phone's camera takes is uploaded to the vault as soon as
 * the scanner sees it, with no backup alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class ZeroClickUploadJobTest {

    private SignedInApp app;
    /** The running zero-click upload service: the phone holds it while it runs (the scanner only weakly). */
    private ServiceController<ZeroClickUploadService> zeroClick;

    @Before
    public void setUp() throws Exception {
        ShareToUploadJobTest.phoneReadyForTransfers();
        // signed in from the launcher, on home
        app = SignedInApp.home();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void pictureTakenIsUploadedAtOnce() throws Exception {
        String lcid = app.nab.wsg.user(NabCloud.USER).lcid;

        // the sliding menu's settings, its data classes row: the photos row's instant upload, then OK
        ToolsJobTest.menu(app, R.string.sliding_menu_settings);
        NabSettingsActivity settings = (NabSettingsActivity) app.top();
        ListView rows = settings.getSettingsFragment().getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Clicks the settings row whose _id is 0, the data classes row, which opens the dialog
            // read next.
            if (((SettingsRow) rows.getAdapter().getItem(i))._id == 0) {
                rows.performItemClick(null, i, i);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView classes = dialog.findViewById(android.R.id.list);
        CompoundButton instant = null;
        for (int i = 0; i < classes.getAdapter().getCount(); i++) {
            // Finds the row whose type is photos.sync and builds its view; if none matches,
            // instant stays null and the next assertion throws.
            if ("photos.sync".equals(((DataClass) classes.getAdapter().getItem(i)).type)) {
                instant = classes.getAdapter().getView(i, null, classes).findViewById(R.id.chk_instant_photo_upload);
            }
        }
        assertEquals("Instant upload", instant.getText().toString());
        // Clicking the check box turns instant upload on, and the positive button then saves the
        // dialog.
        instant.performClick();
        dialog.findViewById(R.id.dialog_button_positive).performClick();
        app.pump(1000);

        // the phone runs the service the app starts
        Intent started = started(ZeroClickUploadService.class);
        assertTrue("the scanner starts the zero-click upload", started != null);
        // Creates the service and delivers its start intent with flags 0 and start id 1.
        zeroClick = Robolectric.buildService(ZeroClickUploadService.class, started).create().startCommand(0, 1);

        // the picture is taken once the app watches the media store (its first scan over)
        app.until(() -> !shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty(), 60000);
        byte[] bytes = new byte[300];
        // A fixed seed; the vault copy must equal these exact bytes.
        new Random(3).nextBytes(bytes);
        File picture = takePicture("lighthouse.jpg", bytes);

        // uploaded as soon as the scanner sees it, with no backup alarm
        app.until(() -> !app.vault.getFiles(lcid).isEmpty(), 60000);
        VaultStandIn.VaultFile stored = app.vault.getFiles(lcid).get(0);
        assertEquals(picture.getName(), stored.name);
        assertArrayEquals(bytes, app.vault.getContent(stored.contentToken));
    }

    /** The phone's camera takes a picture: its row in the media store, its file at the path the store gives it. */
    static File takePicture(String name, byte[] bytes) throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // SIZE is the array's length, so the row and the written file agree.
        row.put(MediaStore.Images.Media.SIZE, bytes.length);
        row.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // The insert returns the new row's URI; its DATA column then gives the file path the store
        // chose.
        Uri uri = phone.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        File picture;
        try (Cursor cursor = phone.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            picture = new File(cursor.getString(0));
        }
        // Creates DCIM/Camera under the store's path before writing, since the write fails if the
        // folder is missing.
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), bytes);
        // the media store tells its observers, as the phone's does
        phone.getContentResolver().notifyChange(uri, null);
        return picture;
    }

    /** The next service the app started of this class (the ones before it are passed over), or null. */
    static Intent started(Class<?> service) {
        // Each getNextStartedService call removes that intent, so intents skipped here are gone
        // for later callers too; null means the queue ran out with no match.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent() != null && service.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }
}
