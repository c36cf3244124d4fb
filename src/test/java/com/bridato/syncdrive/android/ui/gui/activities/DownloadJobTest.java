/*
 * Drives the signed-in app through two downloads and checks the bytes written to external storage.
 * setUp readies the phone for transfers, starts the app, seeds app.vault with one picture and one
 * two-byte text file, then launches and signs in; tearDown stops the app. The test downloads the
 * picture from its own screen's menu, then long-presses the Documents folder in All Files and
 * picks Download from the action mode. Loading and transfers finish later, so each step polls with
 * app.until, and the shownGrid and relayout helpers lay out and find the visible list before rows
 * are touched.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.VaultStandIn;

/**
 * Job 5: from home, a cloud picture opened from the photos tile and downloaded from its screen lands on the phone's
 * storage with the vault's bytes; then a folder downloaded from All Files brings its files.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {

    /**
     * Created in setUp for each test and stopped in tearDown.
     */
    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        // Called before SignedInApp.start so the app starts with the phone state it sets up.
        ShareToUploadJobTest.phoneReadyForTransfers();
        app = SignedInApp.start();
        app.vault.addFile(app.nab.wsg.user(NabCloud.USER).lcid, "/Pictures", "beach.jpg", "image/png",
                VaultBrowseJobTest.PNG);
        // Two bytes, 'h' and 'i', so the folder download can be awaited on a file length of 2.
        app.vault.addFile(app.nab.wsg.user(NabCloud.USER).lcid, "/Documents", "plan.txt", "text/plain", new byte[] { 'h', 'i' });
        // signed in from the launcher, on home
        app.launch();
        app.signIn(NabCloud.PASSWORD);
        app.passSignUpSteps();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void downloadedPictureLandsOnThePhone() throws Exception {
        // as the photos tile opens it; its first tab shows all photos
        GridListViewPager photos = (GridListViewPager) app.open(new Intent(app.top(), GridListViewPager.class)
                .putExtra("MODE", 1).putExtra("adapter_type", "PICTURE"));
        photos.viewPager.setCurrentItem(0);
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the found grid to the code after the wait.
        AbsListView[] grid = new AbsListView[1];
        app.until(() -> {
            // Layout is requested on every poll because getChildAt(0) below needs a laid-out
            // child, not just an adapter item.
            relayout(photos.getWindow().getDecorView());
            grid[0] = photos.adapter.getCurrentFragment() == null ? null
                    : shownGrid(photos.adapter.getCurrentFragment().getView());
            return grid[0] != null && grid[0].getCount() == 1;
        }, 30000);
        grid[0].performItemClick(grid[0].getChildAt(0), 0, grid[0].getItemIdAtPosition(0));
        app.until(() -> app.top() instanceof PictureViewActivity, 10000);
        shadowOf(app.top()).clickMenuItem(R.id.MI_details_menu_download);
        // the app's download folder on the phone's storage
        File downloaded = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/beach.jpg");
        // Polls on length rather than existence, so a partly written file does not end the wait
        // before the bytes are compared.
        app.until(() -> downloaded.length() == VaultBrowseJobTest.PNG.length, 30000);
        assertArrayEquals(VaultBrowseJobTest.PNG, Files.readAllBytes(downloaded.toPath()));
        // The vault's request log must hold the content fetch, with each "/" of the path encoded
        // as %2F.
        assertTrue(app.vault.getRequests().contains("GET /dv/user/" + app.nab.wsg.user(NabCloud.USER).lcid
                + "/repository/" + VaultStandIn.REPOSITORY + "/file/content?path=%2FPictures%2Fbeach.jpg"));

        // the repository's root in All Files; its Documents folder long-pressed, then Download
        ListActivity files = (ListActivity) app.open(new Intent(app.top(), ListActivity.class).putExtra("MODE", 1)
                .putExtra("adapter_type", "ALL").putExtra("myfiles_path", "/").putExtra("repository", VaultStandIn.REPOSITORY)
                .putExtra("options_menu_res_id", R.menu.myfiles));
        // Stays -1 until a row titled Documents is seen; if several match, the last index wins.
        int[] folder = { -1 };
        AbsListView[] list = new AbsListView[1];
        app.until(() -> {
            relayout(files.getWindow().getDecorView());
            list[0] = shownGrid(files.getWindow().getDecorView());
            for (int i = 0; list[0] != null && i < list[0].getCount(); i++) {
                // A fresh row is built for each position with a null convertView, so positions
                // without a laid-out child are checked too.
                TextView title = list[0].getAdapter().getView(i, null, list[0]).findViewById(R.id.title);
                folder[0] = title != null && "Documents".contentEquals(title.getText()) ? i : folder[0];
            }
            return folder[0] >= 0;
        }, 30000);
        list[0].getOnItemLongClickListener().onItemLongClick(list[0],
                list[0].getAdapter().getView(folder[0], null, list[0]), folder[0], list[0].getItemIdAtPosition(folder[0]));
        app.pump(300);
        // The field is read from the long-click listener, so the listener is itself the fragment
        // holding the action mode.
        Field mode = AbstractDataFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        // The support ActionMode wraps the platform one in this private field, whose menu runs the
        // Download item.
        Field platform = android.support.v7.view.ActionMode.class.getDeclaredField("mPlatformMode");
        platform.setAccessible(true);
        ((android.view.ActionMode) platform.get(mode.get(list[0].getOnItemLongClickListener()))).getMenu()
                .performIdentifierAction(R.id.menu_item_download, 0);
        // the folder's file lands on the phone
        File plan = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/plan.txt");
        app.until(() -> plan.length() == 2, 30000);
        assertArrayEquals(new byte[] { 'h', 'i' }, Files.readAllBytes(plan.toPath()));
    }

    /**
     * Depth-first; a hidden view and its whole subtree are skipped, so only a visible list or grid
     * is returned, else null.
     */
    private static AbsListView shownGrid(View view) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = shownGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A layout pass, as the display's next frame gives it. */
    private static void relayout(View view) {
        // This only marks each view as needing layout; the pass itself runs later on the main
        // looper.
        view.requestLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                relayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
