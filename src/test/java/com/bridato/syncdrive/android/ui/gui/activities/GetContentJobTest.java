package com.bridato.syncdrive.android.ui.gui.activities;

import static com.bridato.syncdrive.android.ui.gui.activities.VaultBrowseJobTest.tab;
import static com.bridato.syncdrive.android.ui.gui.activities.VaultBrowseJobTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bridato.syncdrive.android.ui.SignedInApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 16: signed in, another app's ACTION_GET_CONTENT for a picture opens the cloud picker; the picked
 * picture is fetched from the vault and its file handed back to that app.
 */
@RunWith(RobolectricTestRunner.class)
public class GetContentJobTest {

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = VaultBrowseJobTest.homeWithMedia();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void getContentFromAnotherAppReturnsThePickedPicture() throws Exception {
        // The activity that answers the intent is kept, because the result code and intent are
        // read from it after it finishes, not from the picker on top of it.
        Activity getContent = app.open(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        app.until(() -> app.top() instanceof GridListViewPager, 20000);
        tap(app, tab(app, "All photos", 2), 0);
        // isFinishing turns true once the activity has called finish, so the result has been set
        // by then.
        app.until(() -> getContent.isFinishing(), 30000);
        assertEquals(Activity.RESULT_OK, shadowOf(getContent).getResultCode());
        // The URI's path is read as a local file path, so the answer must point to a file the test
        // can read.
        File picked = new File(shadowOf(getContent).getResultIntent().getData().getPath());
        assertArrayEquals(VaultBrowseJobTest.PNG, Files.readAllBytes(picked.toPath()));
    }
}
