/*
 * Drives the signed-in app through sharing and share lists, checking what reaches app.shares and
 * what lands on external storage. The test seeds app.vault with two own pictures and a second
 * account whose share names the signed-in user as a member, then selects both pictures in the
 * photos grid and shares them, first with no valid recipient, then with an address and a number.
 * From home's sliding menu it opens the share lists, opens the received share and downloads a
 * picture, removes a picture from its own share, downloads a newly received one-picture share from
 * its row's options, and finally runs the share state service directly to check its broadcast.
 * Private helpers walk the view tree to find, lay out and click views.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.share.ShareStateManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareToUploadJobTest;
import com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity;
import com.bridato.syncdrive.android.ui.gui.widget.ItemsListView;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CsStandIn;
import standin.cloud.VaultStandIn;

/**
 * Job 8 from home: two pictures of the photos tile's grid, selected and shared with an e-mail address and
 * a phone number, reach the shares stand-in (a share with no valid recipient gets the app's message and
 * sends nothing); the share lists from home's menu show the share under "Shared by me" and another
 * account's share under "Shared with me", which opens and lists its pictures; a long-pressed picture there
 * offers Details and the downloads, its Details show it and its Download lands the owner's bytes on the phone,
 * and in the own share its Share selection takes it out of the share; a received share of one picture,
 * downloaded from its row's options, lands that picture on the phone; the new-share counter reaches the app alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    /**
     * Base image bytes for every seeded picture; copies with a changed last byte give sea and dusk
     * their own content, so a downloaded file shows which picture it came from.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private SignedInApp app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void picturesAreSharedFromTheGridAndBothShareListsShowShares() throws Exception {
        ShareToUploadJobTest.phoneReadyForTransfers();
        app = SignedInApp.start();
        // The signed-in account's id: owner of the seeded pictures, the member's userUid in
        // received shares, and the expected owner of the share sent.
        String me = app.nab.wsg.user(NabCloud.USER).lcid;
        app.vault.addFile(me, "/Pictures", "beach.jpg", "image/jpeg", PNG);
        app.vault.addFile(me, "/Pictures", "hills.jpg", "image/jpeg", PNG.clone());
        // another account's share of files in its vault, its resources as the app sends them
        app.vault.addUser("lcid-2", "token-2");
        // sea differs from PNG only in its last byte, set to 1, while sky keeps PNG's bytes.
        byte[] sea = PNG.clone();
        sea[sea.length - 1] = 1;
        // Created by lcid-2 with the signed-in user as member, so it shows as received; it holds
        // two images and one document.
        app.shares.create("lcid-2", "<share><name>Trip</name><visibility>private</visibility>"
                + "<member><email>ann@example.com</email><userUid>" + me + "</userUid></member>"
                + sent(app.vault.addFile("lcid-2", "/Pictures", "sea.jpg", "image/jpeg", sea), "image")
                + sent(app.vault.addFile("lcid-2", "/Pictures", "sky.jpg", "image/jpeg", PNG.clone()), "image")
                + sent(app.vault.addFile("lcid-2", "/Documents", "notes.pdf", "application/pdf", new byte[] {1, 2}), "document")
                + "</share>");
        app.launch();
        app.signIn(NabCloud.PASSWORD);
        app.passSignUpSteps();

        // the photos tile and its "All photos" tab list the vault's two pictures
        tile(app.top().getWindow().getDecorView(), "Photos").findViewById(R.id.snapshot_click_area).performClick();
        app.until(() -> app.top() instanceof GridListViewPager, 10000);
        FragmentActivity photos = (FragmentActivity) app.top();
        clickText(photos.getWindow().getDecorView(), "All photos");
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this is
        // the pager's first tab.
        DataViewFragment all = (DataViewFragment) photos.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager_01c4 + ":0");
        app.until(() -> all.descriptionAdapter != null && all.descriptionAdapter.getItemCount() == 2, 20000);
        // one long-pressed, the other tapped: both selected in the grid, then the action mode's Share
        relayout(all.getView());
        AbsListView grid = find(all.getView(), AbsListView.class);
        // The long-press starts the action mode with item 0 selected; the tap on item 1 then adds
        // to the selection, which makes 2 in the assert.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        app.pump(300);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, grid.getItemIdAtPosition(1));
        app.pump(300);
        assertEquals(2, all.descriptionAdapter.getSelectedItems().size());
        // Opens the support ActionMode's private platform mode; the same Field is reused for every
        // action mode below.
        java.lang.reflect.Field platform = android.support.v7.view.ActionMode.class.getDeclaredField("mPlatformMode");
        platform.setAccessible(true);
        // performIdentifierAction returns true only if an item with this id was found and acted
        // on.
        assertTrue(((android.view.ActionMode) platform.get(all.actionMode)).getMenu().performIdentifierAction(R.id.id_0399, 0));
        app.until(() -> app.top() instanceof ShareActivity, 10000);
        ShareActivity share = (ShareActivity) app.top();
        app.pump(500);
        String screen = SignedInApp.text(share.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Share pictures\n") && screen.contains("2 pictures\n"));

        TextView input = share.findViewById(R.id.share_add_number_text);
        View done = share.getWindow().getDecorView().findViewById(R.id.btn_done);
        // An invalid recipient raises the app's message at once; Done then sends nothing, so only
        // the share seeded by lcid-2 exists.
        enter(input, "bob");
        assertEquals("Enter a valid email address or 10-digit mobile number.", ShadowToast.getTextOfLatestToast());
        done.performClick();
        app.pump(500);
        assertEquals(1, app.shares.shares().size());

        enter(input, "bob@example.com");
        enter(input, "5551230000");
        done.performClick();
        // Both recipients go into one new share, so the count rises from 1 to 2.
        app.until(() -> app.shares.shares().size() == 2, 10000);
        app.pump(500);
        // Index 1 is the share just sent, index 0 being the one seeded at the start.
        CsStandIn.StoredShare sent = app.shares.shares().get(1);
        assertEquals(me, sent.owner);
        // Members keep the order they were entered in: the address first, then the number.
        assertEquals("bob@example.com", sent.members.get(0).get("email"));
        assertEquals("5551230000", sent.members.get(1).get("phoneNumber"));
        assertEquals(2, sent.resources.size());
        assertEquals("Your items were shared with bob@example.com and 5551230000.", ShadowToast.getTextOfLatestToast());

        // back home, its menu's "Shared": the share lists
        share.finish();
        photos.finish();
        app.pump(500);
        Activity home = app.top();
        assertTrue(shadowOf(home).clickMenuItem(android.R.id.home));
        app.pump(500);
        // The sliding menu's items use string resource ids as item ids, so the Shared row is found
        // by that id.
        ListView menu = menuWith(home.getWindow().getDecorView(), R.string.sliding_menu_shared);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemIdAtPosition(i) == R.string.sliding_menu_shared) {
                // getChildAt counts only laid-out rows, so the position is offset by the first
                // visible one; with first visible 2, position 5 is child 3.
                assertEquals("Shared", ((TextView) find(menu.getChildAt(i - menu.getFirstVisiblePosition()), TextView.class)).getText().toString());
                menu.performItemClick(menu.getChildAt(i - menu.getFirstVisiblePosition()), i, R.string.sliding_menu_shared);
            }
        }
        app.until(() -> app.top() instanceof GridListViewPager, 10000);
        Activity lists = app.top();
        // the shown tab loads as the pager lays it out (the phone's layout pass)
        app.pump(1000);
        relayout(lists.getWindow().getDecorView());
        app.pump(1000);
        clickText(lists.getWindow().getDecorView(), "Shared by me");
        app.pump(2000);
        List<ListView> tabs = new ArrayList<ListView>();
        collectLists(lists.getWindow().getDecorView(), tabs);
        // One list per tab; collectLists ignores visibility, so the hidden tab counts too, and
        // each tab holds one share.
        assertEquals(2, tabs.size());
        assertEquals(1, tabs.get(0).getAdapter().getCount());
        assertEquals(1, tabs.get(1).getAdapter().getCount());
        String shown = SignedInApp.text(lists.getWindow().getDecorView());
        assertTrue(shown, shown.contains("2 pictures\nbeach.jpg\n2 items\n"));

        // the received share opens on its pictures: the two of its three items
        clickText(lists.getWindow().getDecorView(), "Shared with me");
        app.pump(500);
        // After "Shared with me" is chosen, list 0 holds the received share and list 1, used
        // later, the own share.
        tabs.get(0).performItemClick(tabs.get(0).getChildAt(0), 0, tabs.get(0).getItemIdAtPosition(0));
        app.until(() -> app.top() instanceof ShareActivity, 10000);
        Activity received = app.top();
        // The share holds three items, but only its two pictures are listed; the document is not.
        app.until(() -> count(received.getWindow().getDecorView()) == 2, 20000);
        // and is marked viewed for this member
        app.until(() -> "true".equals(app.shares.shares().get(0).members.get(0).get("viewedSinceShareLastModified")), 10000);

        // a long-pressed picture's selection bar offers what the list acts on
        CursorDataViewFragment<?> pictures = (CursorDataViewFragment<?>) ((FragmentActivity) received)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        AbsListView cells = find(pictures.getView(), AbsListView.class);
        cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getChildAt(0), 0, cells.getItemIdAtPosition(0));
        app.pump(300);
        android.view.Menu bar = ((android.view.ActionMode) platform.get(pictures.actionMode)).getMenu();
        // shownItems lists only visible items, so hidden menu entries do not count.
        assertEquals("Details\nDownload to phone\nDownload\n", shownItems(bar));
        // its Details show the picture's details
        String name = ((ShareResourceDescriptionItem) pictures.descriptionAdapter.getItemAt(0)).getName();
        bar.performIdentifierAction(R.id.menu_item_details, 0);
        app.until(() -> app.top() instanceof DetailsActivity
                && SignedInApp.text(app.top().getWindow().getDecorView()).contains(name), 30000);
        app.top().finish();
        app.pump(300);
        // and its Download lands the owner's bytes in the phone's download folder
        cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getChildAt(0), 0, cells.getItemIdAtPosition(0));
        app.pump(300);
        ((android.view.ActionMode) platform.get(pictures.actionMode)).getMenu().performIdentifierAction(R.id.id_03d0, 0);
        // sky holds PNG's bytes, so any name but sea.jpg expects PNG.
        byte[] bytes = name.equals("sea.jpg") ? sea : PNG;
        File downloaded = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/" + name);
        app.until(() -> downloaded.length() == bytes.length, 30000);
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));

        // in the own share, a long-pressed picture's Share selection takes it out of the share
        received.finish();
        app.pump(500);
        clickText(lists.getWindow().getDecorView(), "Shared by me");
        app.pump(500);
        // The lists activity is still alive, so the list views collected earlier are reused; list
        // 1 is the own share.
        tabs.get(1).performItemClick(tabs.get(1).getChildAt(0), 0, tabs.get(1).getItemIdAtPosition(0));
        app.until(() -> app.top() instanceof ShareActivity, 10000);
        FragmentActivity own = (FragmentActivity) app.top();
        app.until(() -> count(own.getWindow().getDecorView()) == 2, 20000);
        CursorDataViewFragment<?> ownPictures = (CursorDataViewFragment<?>) own.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        AbsListView ownCells = find(ownPictures.getView(), AbsListView.class);
        ownCells.getOnItemLongClickListener().onItemLongClick(ownCells, ownCells.getChildAt(0), 0, ownCells.getItemIdAtPosition(0));
        app.pump(300);
        android.view.Menu ownBar = ((android.view.ActionMode) platform.get(ownPictures.actionMode)).getMenu();
        // The own share's bar offers Details and Share selection instead of the download items.
        assertEquals("Details\nShare selection\n", shownItems(ownBar));
        assertTrue(ownBar.performIdentifierAction(R.id.id_03bd, 0));
        // The own share drops from two resources to one.
        app.until(() -> app.shares.shares().get(1).resources.size() == 1, 10000);

        // a received share of one picture: its row's Download lands that picture on the phone
        byte[] dusk = PNG.clone();
        // The last byte 2 keeps dusk distinct from PNG and from sea.
        dusk[dusk.length - 1] = 2;
        app.shares.create("lcid-2", "<share><name>Dusk</name><visibility>private</visibility>"
                + "<member><email>ann@example.com</email><userUid>" + me + "</userUid></member>"
                + sent(app.vault.addFile("lcid-2", "/Pictures", "dusk.jpg", "image/jpeg", dusk), "image") + "</share>");
        own.finish();
        lists.finish();
        app.pump(500);
        // Reopening with the same intent makes the lists load again, now including the Dusk share.
        Activity again = app.open(lists.getIntent());
        app.pump(1000);
        relayout(again.getWindow().getDecorView());
        app.pump(1000);
        clickText(again.getWindow().getDecorView(), "Shared with me");
        app.until(() -> SignedInApp.text(again.getWindow().getDecorView()).contains("dusk.jpg"), 20000);
        List<ListView> withMe = new ArrayList<ListView>();
        collectLists(again.getWindow().getDecorView(), withMe);
        // Every row of every tab is scanned; any row containing dusk.jpg gets its shareRow
        // clicked, which opens an options dialog.
        for (ListView list : withMe) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (SignedInApp.text(list.getChildAt(i)).contains("dusk.jpg")) {
                    list.getChildAt(i).findViewById(R.id.shareRow).performClick();
                }
            }
        }
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list_0142);
        // The dialog's first option is the download.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        File landed = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/dusk.jpg");
        app.until(() -> landed.length() == dusk.length, 30000);
        assertArrayEquals(dusk, Files.readAllBytes(landed.toPath()));

        // the share state service's new-share counter is broadcast to the app's own receivers only
        ShareStateManager.ShareStateUpdateService counter = Robolectric.buildService(
                ShareStateManager.ShareStateUpdateService.class).create().get();
        // onHandleIntent is not public, so reflection calls it directly with an empty intent.
        java.lang.reflect.Method handle = counter.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(counter, new Intent());
        List<Intent> sentIntents = shadowOf(again.getApplication()).getBroadcastIntents();
        // The counter's broadcast is the last one recorded.
        Intent update = sentIntents.get(sentIntents.size() - 1);
        assertEquals(again.getPackageName() + ".SHARE_INFO_UPDATED", update.getAction());
        // An intent with a package set is delivered only to receivers in that package.
        assertEquals(again.getPackageName(), update.getPackage());
    }

    /** A vault file as the app sends it for a share: a resource with its content token, type, size and uri. */
    private static String sent(VaultStandIn.VaultFile file, String subType) {
        // The contentUri hard-codes lcid-2 as owner, so this fits only files added under that
        // account.
        return "<resource><name>" + file.name + "</name><type>file</type><subType>" + subType + "</subType><contentToken>"
                + file.contentToken + "</contentToken><mimeType>" + file.attributes.get("Mime-Type") + "</mimeType><size>"
                + file.size + "</size><contentUri>dv-file://lcid-2:" + file.repository + file.path() + "</contentUri></resource>";
    }

    /**
     * Each visible item's title followed by a newline; a menu with nothing visible gives an empty
     * string.
     */
    private static String shownItems(android.view.Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.append(menu.getItem(i).getTitle()).append('\n');
            }
        }
        return titles.toString();
    }

    private static SnapshotView tile(View view, String title) {
        // Matches a tile by the exact text of its snapshot_title, visible or not; the first match
        // depth-first wins.
        if (view instanceof SnapshotView && title.contentEquals(((TextView) view.findViewById(R.id.snapshot_title)).getText())) {
            return (SnapshotView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SnapshotView found = tile(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The most items a shown list or grid holds. */
    private static int count(View view) {
        // -1 for a view that is not a shown list with an adapter; the largest count in the subtree
        // wins, so a shown list of 2 inside a layout gives 2.
        int most = view instanceof AbsListView && view.isShown() && ((AbsListView) view).getAdapter() != null
                ? ((AbsListView) view).getAdapter().getCount() : -1;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                most = Math.max(most, count(((ViewGroup) view).getChildAt(i)));
            }
        }
        return most;
    }

    private static void collectLists(View view, List<ListView> lists) {
        // Does not look inside an ItemsListView, and ignores visibility, so lists of hidden tabs
        // are collected too.
        if (view instanceof ItemsListView) {
            lists.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    private void enter(TextView input, String text) throws Exception {
        input.setText(text);
        // Only the key-down is sent; the pump lets the app react, such as by showing its message.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.pump(300);
    }

    private static boolean clickText(View view, String text) {
        // The first exact match is clicked; if its performClick returns false, the search goes on
        // to the next siblings.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The shown menu list that holds the item of this id. */
    private static ListView menuWith(View view, long id) {
        // A hidden ListView is not returned, but its children are still searched.
        if (view instanceof ListView && view.isShown()) {
            for (int i = 0; i < ((ListView) view).getCount(); i++) {
                if (((ListView) view).getItemIdAtPosition(i) == id) {
                    return (ListView) view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = menuWith(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <V extends View> V find(View view, Class<V> type) {
        // A hidden match is not returned, but its subtree is still searched.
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

    private static void relayout(View view) {
        // Marks every view in the tree, parent before children; the layout itself runs on a later
        // pump.
        view.requestLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                relayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
