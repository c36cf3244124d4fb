/*
 * Drives the signed-in app end to end under Robolectric. It seeds two pictures, opens the photos
 * pager and long-presses one picture into a new album named Trip. It then checks the vault
 * playlist and the Albums page, opens the album, adds the second picture and deletes the album.
 * Helpers imported from ManageJobTest (field, grid, find, relayout, longPress, menu, tapTile)
 * reach the pager's private viewPager by reflection and walk view trees. Every step waits with
 * app.until on vault or view state rather than fixed sleeps, and app.stop runs in finally even
 * when an assertion fails.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import static com.bridato.syncdrive.android.ui.gui.fragments.ManageJobTest.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.PickerGridActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 6: from home, a long-pressed picture of all photos is added to a new album, which the photos' Albums tab
 * lists with the picture; tapped, the album opens on it; another picture added to it joins it once; the album is
 * then deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumsJobTest {

    /** The pager's albums page. */
    private static View page(GridListViewPager photos) throws Exception {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<index>", so index 2
        // finds the third page once the pager has created it.
        android.support.v4.app.Fragment page = photos.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + ((View) field(photos, "viewPager")).getId() + ":2");
        // Returns null both when the fragment does not exist yet and when its view has not been
        // created, so callers test for null before relayout or text.
        return page == null ? null : page.getView();
    }

    @Test
    public void pictureAddedToNewAlbumListedAndDeleted() throws Exception {
        SignedInApp app = SignedInApp.start();
        try {
            // The vault keys files and playlists by this uid; every seed and playlist query below
            // uses it.
            String uid = app.nab.wsg.user(NabCloud.USER).lcid;
            app.vault.addFile(uid, "/Pictures", "beach.jpg", "image/jpeg", PNG);
            app.vault.addFile(uid, "/Pictures", "pier.jpg", "image/jpeg", PNG);
            app.launch();
            app.signIn(NabCloud.PASSWORD);
            app.passSignUpSteps();
            // Waits up to 60 s until the app has requested the /Pictures listing, so the grid has
            // data when the Photos tile is tapped.
            app.until(() -> app.vault.getRequests().stream().anyMatch(r -> r.contains("path=/Pictures")), 60000);

            tapTile(app.top().getWindow().getDecorView(), "Photos");
            app.until(() -> app.top() instanceof GridListViewPager, 30000);
            GridListViewPager photos = (GridListViewPager) app.top();
            ((android.support.v4.view.ViewPager) field(photos, "viewPager")).setCurrentItem(0);
            // A count of 2 means both seeded pictures are listed, but their order is not fixed,
            // which the next line resolves.
            app.until(() -> grid(photos) != null && grid(photos).getCount() == 2, 30000);
            // The grid's long-click listener is the DataViewFragment itself. If its adapter's
            // first item title starts with "beach", beach is 0, otherwise 1, and later 1 - beach
            // picks pier.
            int beach = ((DataViewFragment) grid(photos).getOnItemLongClickListener()).descriptionAdapter.getItemAt(0)
                    .getTitle().startsWith("beach") ? 0 : 1;

            // long-press the picture, Add to album or playlist: the album picker's new-album entry, named Trip
            menu(longPress(app, photos, beach)).performIdentifierAction(R.id.id_0395, 0);
            // Pumping lets the queued main-looper work run so the album picker is the top screen
            // before it is searched.
            app.pump(1000);
            AbsListView picker = find(app.top().getWindow().getDecorView(), AbsListView.class);
            // Position 0 of the picker is taken as the new-album entry; the name dialog it opens
            // is filled on the next lines.
            picker.performItemClick(picker.getChildAt(0), 0, picker.getItemIdAtPosition(0));
            app.pump(1000);
            ((EditText) app.top().findViewById(R.id.new_album_name)).setText("Trip");
            app.top().findViewById(R.id.dialog_button_positive).performClick();
            // Checking both the count and the exact item list means the wait ends only once the
            // one playlist holds just beach's "Mobile:" path.
            app.until(() -> app.vault.getPlaylists(uid).size() == 1
                    && app.vault.getPlaylists(uid).get(0).items.equals(Arrays.asList("Mobile:/Pictures/beach.jpg")), 30000);
            assertEquals("Trip", app.vault.getPlaylists(uid).get(0).name);

            // the Albums tab lists it with its one picture
            ((android.support.v4.view.ViewPager) field(photos, "viewPager")).setCurrentItem(2);
            // relayout always returns true, so inside the condition it only forces a layout pass.
            // The (?s) flag lets .* cross lines, and \b after the 1 keeps a count such as 12 from
            // matching "Trip 1".
            app.until(() -> page(photos) != null && relayout(page(photos))
                    && SignedInApp.text(page(photos)).matches("(?s).*Trip\\s+1\\b.*"), 30000);

            // tapped (a touch on its row), the album opens on its picture
            AbsListView albums = find(page(photos), AbsListView.class);
            // The new album is taken to be the list's last row.
            int at = albums.getCount() - 1;
            View row = albums.getChildAt(at);
            // The row's centre in the list's own coordinates, so the touch lands on that row.
            float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
            // A DOWN then UP pair 50 ms apart goes through the list's real touch handling instead
            // of performItemClick.
            albums.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            app.pump(50);
            albums.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
            // The album opens as a GridActivity whose list shows exactly the one picture.
            app.until(() -> app.top() instanceof GridActivity && relayout(app.top().getWindow().getDecorView())
                    && find(app.top().getWindow().getDecorView(), AbsListView.class) != null
                    && find(app.top().getWindow().getDecorView(), AbsListView.class).getCount() == 1, 30000);
            // Finishing the album screen returns to the photos pager still held in photos.
            app.top().finish();
            app.pump(300);

            // the other picture added to Trip, picked in the album picker: the album holds each picture once
            ((android.support.v4.view.ViewPager) field(photos, "viewPager")).setCurrentItem(0);
            // The whole pager window is relaid out because page 0 was off screen while the Albums
            // page showed.
            app.until(() -> relayout(photos.getWindow().getDecorView()) && grid(photos) != null && grid(photos).getCount() == 2, 30000);
            menu(longPress(app, photos, 1 - beach)).performIdentifierAction(R.id.id_0395, 0);
            // This time the picker is a PickerGridActivity, and the wait holds until it shows the
            // existing Trip album.
            app.until(() -> app.top() instanceof PickerGridActivity && relayout(app.top().getWindow().getDecorView())
                    && SignedInApp.text(app.top().getWindow().getDecorView()).contains("Trip"), 30000);
            picker = find(app.top().getWindow().getDecorView(), AbsListView.class);
            // Position 1 is taken as Trip, position 0 being the new-album entry.
            picker.performItemClick(picker.getChildAt(1), 1, picker.getItemIdAtPosition(1));
            // More than one item means pier has landed. The assert then pins the exact list: pier
            // first, beach after, each once.
            app.until(() -> app.vault.getPlaylists(uid).get(0).items.size() > 1, 30000);
            assertEquals(Arrays.asList("Mobile:/Pictures/pier.jpg", "Mobile:/Pictures/beach.jpg"), app.vault.getPlaylists(uid).get(0).items);
            ((android.support.v4.view.ViewPager) field(photos, "viewPager")).setCurrentItem(2);
            // "Trip 2" on the Albums page shows the tab picked up the new count.
            app.until(() -> relayout(page(photos)) && SignedInApp.text(page(photos)).matches("(?s).*Trip\\s+2\\b.*"), 30000);

            // long-press the album, Delete playlist, confirmed: gone from the vault and the tab
            albums.getOnItemLongClickListener().onItemLongClick(albums, albums.getChildAt(at), at, albums.getItemIdAtPosition(at));
            // The long click above reuses albums and at from the tap step, so the album is assumed
            // still to be the last row; the pump lets its action mode start.
            app.pump(300);
            // The menu item is sent through the same fragment that took the long click, which owns
            // the action mode.
            menu((DataViewFragment) albums.getOnItemLongClickListener()).performIdentifierAction(R.id.id_03c3, 0);
            app.pump(500);
            // first_button on the latest dialog confirms the deletion.
            ShadowDialog.getLatestDialog().findViewById(R.id.first_button).performClick();
            app.until(() -> app.vault.getPlaylists(uid).isEmpty(), 30000);
            // The vault empties first; the tab follows only once it drops the Trip text.
            app.until(() -> relayout(page(photos)) && !SignedInApp.text(page(photos)).contains("Trip"), 30000);
        } finally {
            app.stop();
        }
    }
}
