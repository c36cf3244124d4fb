/*
 * Drives the photos Timeline from home. A month row opens a GridActivity of that month's pictures,
 * whose long-press action modes run each item against the vault, the shares, the clipboard and
 * external storage, and an older month's row acts on its own picture. One vault file gets a
 * Timeline-Date attribute, so the timeline has two month rows. The helpers here and several from
 * ManageJobTest do the long presses and tree searches. leave() returns to the month screen after
 * each item that opens another screen. The app is stopped in a finally block, so it is stopped
 * even when an assertion fails.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.PickerGridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.PictureViewActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareToUploadJobTest;
import com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.VaultStandIn;

/**
 * Job 6 from home, Photos, Timeline: the latest month opens and lists its pictures only; a long-pressed picture's
 * action mode offers only what it acts on, and each item acts (Download, Copy link, Favorite, Remove from favorites,
 * Share, Details, Open, Play, Add to album or playlist, Download all, Delete); a long-pressed older month's Download
 * and Delete take that month's picture.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineJobTest {

    @Test
    public void aMonthListsItsPicturesAndTheirActionModeActs() throws Exception {
        ShareToUploadJobTest.phoneReadyForTransfers();
        SignedInApp app = SignedInApp.start();
        try {
            String uid = app.nab.wsg.user(NabCloud.USER).lcid;
            app.vault.addFile(uid, "/Pictures", "beach.jpg", "image/jpeg", ManageJobTest.PNG);
            app.vault.addFile(uid, "/Pictures", "hills.jpg", "image/jpeg", ManageJobTest.PNG.clone());
            // The Timeline-Date attribute puts old.jpg in a month other than the other two
            // pictures, so the timeline lists two month rows.
            app.vault.addFile(uid, "/Pictures", "old.jpg", "image/jpeg", ManageJobTest.PNG.clone())
                    .attributes.put("Timeline-Date", "2025-06-10T12:00:00Z");
            app.launch();
            app.signIn(NabCloud.PASSWORD);
            app.passSignUpSteps();
            // Photos is opened only after the vault has received a listing request for /Pictures.
            app.until(() -> app.vault.getRequests().stream().anyMatch(r -> r.contains("path=/Pictures")), 60000);

            // home's photos tile, the Timeline tab: two months
            ManageJobTest.tapTile(app.top().getWindow().getDecorView(), "Photos");
            app.until(() -> app.top() instanceof GridListViewPager, 30000);
            GridListViewPager photos = (GridListViewPager) app.top();
            ((android.support.v4.view.ViewPager) ManageJobTest.field(photos, "viewPager")).setCurrentItem(1);
            // timeline() returns null until the page fragment and its view exist, so the wait also
            // covers a page that is not built yet.
            app.until(() -> timeline(photos) != null && timeline(photos).getCount() == 2, 30000);

            // the latest month opens and lists its two pictures
            AbsListView months = timeline(photos);
            months.performItemClick(months.getAdapter().getView(0, null, months), 0, months.getItemIdAtPosition(0));
            app.until(() -> app.top() instanceof GridActivity, 30000);
            GridActivity month = (GridActivity) app.top();
            // The one-element array lets the lambda hand the grid out. Each poll lays out the
            // screen again and searches again, because the grid may not exist on the first tries.
            AbsListView[] shown = new AbsListView[1];
            app.until(() -> {
                ManageJobTest.relayout(month.getWindow().getDecorView());
                shown[0] = ManageJobTest.find(month.getWindow().getDecorView(), AbsListView.class);
                return shown[0] != null && shown[0].getCount() == 2;
            }, 30000);
            AbsListView grid = shown[0];
            // The grid's long-click listener is the DataViewFragment itself, which gives access to
            // its adapter and action mode.
            DataViewFragment list = (DataViewFragment) grid.getOnItemLongClickListener();
            // The TreeSet sorts the two names, so the check holds whichever order the month lists
            // them in.
            assertEquals("[beach.jpg, hills.jpg]", new java.util.TreeSet<>(java.util.Arrays.asList(
                    list.getAdapter().getItemAt(0).getFileName(), list.getAdapter().getItemAt(1).getFileName())).toString());
            String name = list.getAdapter().getItemAt(0).getFileName();
            VaultStandIn.VaultFile file = app.vault.getFiles(uid).stream().filter(f -> f.name.equals(name)).findFirst().get();

            // a long-pressed picture's action mode offers only what it acts on
            ManageJobTest.onlyActions(menu(app, grid, 0), "Download", "Copy link", "Favorite", "Remove from favorites",
                    "Share", "Details", "Open", "Play", "Add to album or playlist", "Download all", "Delete");
            // Download: the picture lands on the phone
            list.actionMode.finish();
            menu(app, grid, 0).performIdentifierAction(R.id.menu_item_download, 0);
            File downloaded = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/" + name);
            app.until(() -> downloaded.length() == ManageJobTest.PNG.length, 30000);
            assertArrayEquals(ManageJobTest.PNG, Files.readAllBytes(downloaded.toPath()));
            // Copy link: a public share of it, whose link is on the clipboard
            menu(app, grid, 0).performIdentifierAction(R.id.id_0398, 0);
            ClipboardManager clipboard = (ClipboardManager) month.getSystemService(Context.CLIPBOARD_SERVICE);
            app.until(() -> clipboard.hasPrimaryClip(), 30000);
            assertEquals(1, app.shares.shares().size());
            // The copied link ends with the new public share's publicInviteKey followed by
            // "/share".
            assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(
                    "/cs/invite/" + app.shares.shares().get(0).fields.get("publicInviteKey") + "/share"));
            // Favorite, then Remove from favorites: the vault's Favorite
            menu(app, grid, 0).performIdentifierAction(R.id.id_03bb, 0);
            app.until(() -> "true".equals(file.attributes.get("Favorite")), 30000);
            // the month lists it as a favourite once the vault cache has synced
            app.until(() -> list.getAdapter().getItemAt(0).isFavorite(), 30000);
            menu(app, grid, 0).performIdentifierAction(R.id.id_03b7, 0);
            app.until(() -> "false".equals(file.attributes.get("Favorite")), 30000);
            app.until(() -> !list.getAdapter().getItemAt(0).isFavorite(), 30000);
            // Share, Details, Open, Play, Add to album or playlist: their screens
            opens(app, month, grid, R.id.id_0399, ShareActivity.class);
            menu(app, grid, 0).performIdentifierAction(R.id.menu_item_details, 0);
            app.until(() -> app.top() instanceof DetailsActivity
                    && SignedInApp.text(app.top().getWindow().getDecorView()).contains(name), 30000);
            leave(app, month);
            opens(app, month, grid, R.id.menu_item_detail, PictureViewActivity.class);
            opens(app, month, grid, R.id.id_0397, PictureViewActivity.class);
            opens(app, month, grid, R.id.id_0395, PickerGridActivity.class);
            // Download all, on the other picture: it lands on the phone
            String other = list.getAdapter().getItemAt(1).getFileName();
            // Download all is run from the second picture, so its file lands separately from the
            // first picture's download.
            menu(app, grid, 1).performIdentifierAction(R.id.id_03c2, 0);
            File all = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/" + other);
            app.until(() -> all.length() == ManageJobTest.PNG.length, 30000);
            // Delete, confirmed: gone from the vault and the month
            menu(app, grid, 0).performIdentifierAction(R.id.menu_item_delete, 0);
            app.pump(500);
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(SignedInApp.text(confirm.getWindow().getDecorView()).contains(name));
            // first_button confirms a dialog whose text names the picture.
            confirm.findViewById(R.id.first_button).performClick();
            app.until(() -> app.vault.getFiles(uid).stream().noneMatch(f -> f.name.equals(name)), 30000);
            // The same grid object drops from two items to one, so the month's listing updates in
            // place.
            app.until(() -> grid.getCount() == 1, 30000);

            // back on the Timeline, the older month's tile: its Download and Delete take its picture only
            month.finish();
            app.until(() -> app.top() == photos && timeline(photos) != null && timeline(photos).getCount() == 2, 30000);
            // Row 1 is the older month, which still holds only old.jpg.
            Menu older = menu(app, timeline(photos), 1);
            ManageJobTest.onlyActions(older, "Download", "Delete", "Copy link", "Share", "Add to album or playlist",
                    "Download all");
            older.performIdentifierAction(R.id.menu_item_download, 0);
            File old = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/old.jpg");
            app.until(() -> old.length() == ManageJobTest.PNG.length, 30000);
            menu(app, timeline(photos), 1).performIdentifierAction(R.id.menu_item_delete, 0);
            app.pump(500);
            ShadowDialog.getLatestDialog().findViewById(R.id.first_button).performClick();
            // Of three files, one from the month and old.jpg are deleted, so the one left must be
            // the other picture.
            app.until(() -> app.vault.getFiles(uid).size() == 1, 30000);
            assertEquals(other, app.vault.getFiles(uid).get(0).name);
        } finally {
            app.stop();
        }
    }

    /** Long-presses the grid's item at the position; the menu of the action mode it starts. */
    static Menu menu(SignedInApp app, AbsListView grid, int position) throws Exception {
        // The listener is called directly with the laid-out child at the position, and the pump
        // lets the action mode start before its menu is read.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position,
                grid.getItemIdAtPosition(position));
        app.pump(300);
        return ManageJobTest.menu((DataViewFragment) grid.getOnItemLongClickListener());
    }

    /** The long-pressed first picture's item opens that screen, which is then left for the month. */
    static void opens(SignedInApp app, GridActivity month, AbsListView grid, int id, Class<?> screen) throws Exception {
        // menu() starts a new action mode on item 0 each time.
        menu(app, grid, 0).performIdentifierAction(id, 0);
        app.until(() -> screen.isInstance(app.top()), 30000);
        leave(app, month);
    }

    static void leave(SignedInApp app, GridActivity month) throws Exception {
        // Finishes each top screen in turn, with a pump after each, until the month screen is on
        // top again.
        while (app.top() != month) {
            app.top().finish();
            app.pump(300);
        }
    }

    /** The grid of the pager's Timeline page. */
    static AbsListView timeline(GridListViewPager photos) throws Exception {
        // Page 1 of the pager is the Timeline. The result is null when the fragment or its view is
        // missing, or when ManageJobTest.relayout returns false.
        android.support.v4.app.Fragment page = photos.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + ((View) ManageJobTest.field(photos, "viewPager")).getId() + ":1");
        return page == null || page.getView() == null || !ManageJobTest.relayout(page.getView()) ? null
                : ManageJobTest.find(page.getView(), AbsListView.class);
    }
}
