/*
 * Drives the photos flow end to end and holds the static helpers that the other job tests import.
 * The test opens the all-photos grid and checks the action mode's menu, then its Details, Copy
 * link and Delete. It then toggles Favorite from the full-screen view, from the action mode and
 * from the Favorites tab. field reads private members by reflection up the class chain. grid and
 * favorites find pager pages by their adapter tag, and find and tapTile walk view trees depth
 * first. relayout forces layout passes so newly added views count as shown. The helpers take pager
 * page 0 as all photos and page 3 as Favorites.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.PictureViewActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.VaultStandIn;

/**
 * Job 6: from home, the photos tile's all-photos list; a long-pressed picture opens the action mode, which offers
 * only what it acts on, each once, and whose Details shows the picture's data, whose Copy link copies its public link and
 * whose Delete, once confirmed, removes it from the vault and the list;
 * the other picture, opened full screen, is made a favourite, which the Favorites tab lists, and then not; the
 * action mode's Favorite makes it one again, and on the Favorites tab its Remove from favorites clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageJobTest {

    /**
     * The bytes are decoded once from Base64 and serve as image content for every job test that
     * seeds pictures.
     */
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    @Test
    public void picturesDetailsDeleteAndFavorite() throws Exception {
        SignedInApp app = SignedInApp.start();
        try {
            String uid = app.nab.wsg.user(NabCloud.USER).lcid;
            app.vault.addFile(uid, "/Pictures", "beach.jpg", "image/jpeg", PNG);
            // clone gives the second file its own byte array instead of sharing the PNG array.
            app.vault.addFile(uid, "/Pictures", "hills.jpg", "image/jpeg", PNG.clone());
            app.launch();
            app.signIn(NabCloud.PASSWORD);
            app.passSignUpSteps();
            // Waits up to 60 s for the /Pictures listing, so the grid has content when it is
            // opened.
            app.until(() -> app.vault.getRequests().stream().anyMatch(r -> r.contains("path=/Pictures")), 60000);

            // home's photos tile, then the all-photos page
            tapTile(app.top().getWindow().getDecorView(), "Photos");
            app.until(() -> app.top() instanceof GridListViewPager, 30000);
            GridListViewPager photos = (GridListViewPager) app.top();
            ((android.support.v4.view.ViewPager) field(photos, "viewPager")).setCurrentItem(0);
            // Both seeded pictures must be listed before any long press, since longPress uses
            // on-screen children by position.
            app.until(() -> grid(photos) != null && grid(photos).getCount() == 2, 30000);

            // long-press, Details: the details screen names the picture
            DataViewFragment list = longPress(app, photos, 0);
            // its action mode offers only what it acts on, each once
            onlyActions(menu(list), "Share", "Delete", "Favorite", "Remove from favorites");
            // The name is read before Details so the wait below can look for it on the details
            // screen.
            String name = list.getAdapter().getItemAt(0).getFileName();
            menu(list).performIdentifierAction(R.id.menu_item_details, 0);
            // The details screen is on top and its text contains the file name.
            app.until(() -> app.top() instanceof DetailsActivity
                    && SignedInApp.text(app.top().getWindow().getDecorView()).contains(name), 30000);
            app.top().finish();
            app.pump(300);
            // long-press, Copy link: the picture gets its public link, which the clipboard holds
            menu(longPress(app, photos, 0)).performIdentifierAction(R.id.id_0398, 0);
            // One share record means the public link was made. Its publicInviteKey gives the
            // ending that the clipboard text must have.
            app.until(() -> app.shares.shares().size() == 1, 30000);
            ClipboardManager clipboard = (ClipboardManager) photos.getSystemService(Context.CLIPBOARD_SERVICE);
            app.until(() -> clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                    .endsWith("/cs/invite/" + app.shares.shares().get(0).fields.get("publicInviteKey") + "/share"), 30000);

            // long-press, Delete, confirmed: gone from the vault and, once the vault cache has synced, the list
            list = longPress(app, photos, 1);
            // The name of item 1, the picture just long-pressed, is kept to check the dialog, the
            // vault and the request log.
            String deleted = list.getAdapter().getItemAt(1).getFileName();
            menu(list).performIdentifierAction(R.id.menu_item_delete, 0);
            app.pump(500);
            Dialog confirm = ShadowDialog.getLatestDialog();
            // The confirmation dialog must name the picture it deletes.
            assertTrue(SignedInApp.text(confirm.getWindow().getDecorView()).contains(deleted));
            confirm.findViewById(R.id.first_button).performClick();
            // The vault drops to one file before the grid does; the grid follows only after the
            // app's cache sync, hence the two separate waits.
            app.until(() -> app.vault.getFiles(uid).size() == 1, 30000);
            app.until(() -> grid(photos).getCount() == 1, 30000);
            // The surviving file must be the other picture.
            assertTrue(!deleted.equals(app.vault.getFiles(uid).get(0).name));
            // The deletion must have reached the vault as a DELETE under /dv/ that names the file.
            assertTrue(app.vault.getRequests().stream().anyMatch(r -> r.startsWith("DELETE /dv/") && r.contains(deleted)));

            // the other picture, tapped open: its Favorite sets and clears the vault's Favorite attribute
            AbsListView grid = grid(photos);
            // After the delete the grid's only child is the remaining picture.
            grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
            app.until(() -> app.top() instanceof PictureViewActivity, 30000);
            Activity picture = app.top();
            // file is the vault's live record, so its attributes map reflects later changes read
            // in the waits below.
            VaultStandIn.VaultFile file = app.vault.getFiles(uid).get(0);
            // The fragment's private mVaultSyncManager is kept to watch when the app's cache sync
            // finishes.
            Object sync = field(list, "mVaultSyncManager");
            // The time is taken before the click, so only a sync that finishes after this moment
            // satisfies the wait below.
            long favoured = System.currentTimeMillis();
            shadowOf(picture).clickMenuItem(R.id.id_03bb);
            app.until(() -> "true".equals(file.attributes.get("Favorite")), 30000);
            // the app syncs its vault cache again
            app.until(() -> (long) field(sync, "lastFinishedTimestamp") > favoured, 30000);

            // the Favorites tab lists it; back on all photos, opened again, its Favorite clears
            picture.finish();
            app.pump(300);
            ((android.support.v4.view.ViewPager) field(photos, "viewPager")).setCurrentItem(3);
            // Page 3 is the Favorites tab, and it should list exactly the favourite picture.
            app.until(() -> favorites(photos) != null && favorites(photos).getCount() == 1, 30000);
            ((android.support.v4.view.ViewPager) field(photos, "viewPager")).setCurrentItem(0);
            app.until(() -> grid(photos) != null && grid(photos).getCount() == 1, 30000);
            AbsListView all = grid(photos);
            all.performItemClick(all.getChildAt(0), 0, all.getItemIdAtPosition(0));
            // The second condition rules out the viewer finished earlier, so a fresh full-screen
            // view is the one on top.
            app.until(() -> app.top() instanceof PictureViewActivity && app.top() != picture, 30000);
            long unfavoured = System.currentTimeMillis();
            shadowOf(app.top()).clickMenuItem(R.id.id_03bb);
            // The same menu id now clears the attribute, leaving the text "false" rather than
            // removing it.
            app.until(() -> "false".equals(file.attributes.get("Favorite")), 30000);
            app.until(() -> (long) field(sync, "lastFinishedTimestamp") > unfavoured, 30000);

            // on all photos, the long-pressed picture's action mode Favorite sets it again
            app.top().finish();
            app.pump(300);
            // The action mode's Favorite on the only grid item sets the attribute back to "true".
            menu(longPress(app, photos, 0)).performIdentifierAction(R.id.id_03bb, 0);
            app.until(() -> "true".equals(file.attributes.get("Favorite")), 30000);

            // on the Favorites tab, the long-pressed picture's Remove from favorites clears it, and the tab lists none
            ((android.support.v4.view.ViewPager) field(photos, "viewPager")).setCurrentItem(3);
            app.until(() -> favorites(photos) != null && favorites(photos).getCount() == 1, 30000);
            AbsListView favorites = favorites(photos);
            // The long click goes straight to the Favorites grid's listener with its single
            // on-screen child.
            favorites.getOnItemLongClickListener().onItemLongClick(favorites, favorites.getChildAt(0), 0, favorites.getItemIdAtPosition(0));
            app.pump(300);
            // The menu comes from the Favorites page's own fragment, the one that received the
            // long click.
            menu((DataViewFragment) favorites.getOnItemLongClickListener()).performIdentifierAction(R.id.id_03b7, 0);
            app.until(() -> "false".equals(file.attributes.get("Favorite")), 30000);
            // The tab empties only after the cleared attribute has reached its list.
            app.until(() -> favorites(photos).getCount() == 0, 30000);
        } finally {
            app.stop();
        }
    }

    /**
     * Calls the grid's long-click listener directly with getChildAt(position), so position must be
     * a child that is laid out on screen. After a 300 ms pump it asserts the action mode is active
     * and returns the fragment that started it, which is the listener.
     */
    static DataViewFragment longPress(SignedInApp app, GridListViewPager photos, int position) throws Exception {
        AbsListView grid = grid(photos);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        app.pump(300);
        DataViewFragment list = (DataViewFragment) grid.getOnItemLongClickListener();
        assertTrue(list.isActionModeActive());
        return list;
    }

    /** The menu of the platform's action mode the long press started. */
    static Menu menu(DataViewFragment list) throws Exception {
        // Reads the private mPlatformMode of the fragment's action mode to get the platform
        // ActionMode, whose menu accepts performIdentifierAction.
        return ((android.view.ActionMode) field(list.actionMode, "mPlatformMode")).getMenu();
    }

    /** The menu names each item once, holds the given ones and none that only closes the action mode. */
    static void onlyActions(Menu menu, String... held) {
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // A title list larger than its HashSet means some title appears twice; the titles form the
        // failure message.
        assertEquals(titles.toString(), titles.size(), new java.util.HashSet<>(titles).size());
        // Passes only if every given title is present and none of the listed ones is; the other
        // titles are not checked.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList(held)) && Collections.disjoint(titles,
                Arrays.asList("Settings", "About", "Help", "Sort", "Group by", "Rename", "Move to", "Copy to", "Add songs",
                        "Share selection", "Delete playlist", "Remove from playlist", "Delete album")));
    }

    /**
     * Walks from the object's runtime class up its superclasses and returns the first declared
     * field with that name, so a subclass field hides a same-named superclass one. The loop has no
     * exit test and ends only by returning or, once Object has no match, by rethrowing
     * NoSuchFieldException.
     */
    static Object field(Object of, String name) throws Exception {
        for (Class<?> type = of.getClass(); ; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(of);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static AbsListView grid(GridListViewPager photos) throws Exception {
        // the pager's first page, under the tag the pager's fragment adapter gives it
        android.support.v4.app.Fragment page = photos.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + ((View) field(photos, "viewPager")).getId() + ":0");
        // null until the pager has created page 0 and its view; callers put this in their wait
        // conditions.
        if (page == null || page.getView() == null) {
            return null;
        }
        // The layout pass comes first so find, which skips views that are not shown, sees rows
        // just added.
        relayout(page.getView());
        return find(page.getView(), AbsListView.class);
    }

    /** The grid of the pager's Favorites page. */
    static AbsListView favorites(GridListViewPager photos) throws Exception {
        android.support.v4.app.Fragment page = photos.getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + ((View) field(photos, "viewPager")).getId() + ":3");
        // relayout always returns true, so the !relayout term never yields null; it only forces
        // the layout pass before find.
        return page == null || page.getView() == null || !relayout(page.getView()) ? null : find(page.getView(), AbsListView.class);
    }

    /** Taps the tile of home that shows the title. */
    static boolean tapTile(View view, String title) {
        // Searches depth first for a shown SnapshotView whose snapshot_title text equals the
        // title, then clicks its snapshot_click_area.
        if (view instanceof SnapshotView && view.isShown()
                && title.contentEquals(((TextView) view.findViewById(R.id.snapshot_title)).getText())) {
            return view.findViewById(R.id.snapshot_click_area).performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search stops at the first true click. A tile whose click returns false lets
                // the search continue to later tiles.
                if (tapTile(((ViewGroup) view).getChildAt(i), title)) {
                    return true;
                }
            }
        }
        return false;
    }

    static <V> V find(View view, Class<V> type) {
        // The view itself is checked before its children, so the outermost shown match wins. A
        // hidden view of the type is skipped, but its children are still searched.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A layout pass, as the display's next frame gives it. */
    static boolean relayout(View view) {
        // requestLayout is called on every view in the tree, and the layout happens when the
        // looper next runs. The method always returns true so it can sit inside && conditions.
        view.requestLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                relayout(((ViewGroup) view).getChildAt(i));
            }
        }
        return true;
    }
}
