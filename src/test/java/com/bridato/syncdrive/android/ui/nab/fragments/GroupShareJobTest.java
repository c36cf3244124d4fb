/*
 * Drives the signed-in app through sharing a contact group and receiving a shared group. setUp
 * seeds this user's cloud with two contacts and a group holding both, then launches and signs in.
 * The test shares the group from the groups tab to a typed number and checks the stored share. It
 * then opens that share from the shared-by-me list to check its menu. Finally a second account
 * shares a two-contact group back, and the test downloads it and polls the phone's contacts
 * provider for the contacts, the group and its memberships. It reuses the view helpers in
 * ContactsShareJobTest.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GroupsContactsListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CsStandIn;

/**
 * Job 20 for groups, from home's contacts tile, signed in from the launcher with the group Family
 * (two contacts) backed up: the group shared with another account, then opened from the
 * shared-by-me list; a group another account shares, saved on the phone (contacts and group) from
 * the shared-with-me list.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupShareJobTest {

    private SignedInApp app;
    /**
     * Cloud id of the seeded group, compared with the sent share's `itemUri`.
     */
    private String family;

    @Before
    public void setUp() throws Exception {
        // Cleared before start as well as in tearDown, so the phone holds no contacts when the app
        // first syncs.
        ContactsJobTest.forgetContactsDatabase();
        app = SignedInApp.start();
        String ann = app.nab.syncMl.add(NabCloud.USER, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Archer;Ann\r\nTEL;CELL:5551001\r\nEND:VCARD\r\n").guid;
        String bob = app.nab.syncMl.add(NabCloud.USER, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Baker;Bob\r\nTEL;HOME:5552002\r\nEND:VCARD\r\n").guid;
        // The group refers to the two contacts by the guids the cloud returned for them, so both
        // must be added first.
        family = app.nab.wsg.addGroup(NabCloud.USER, "Family", ann, bob).id;
        // Launch, sign-in and the sign-up steps must run in this order to reach home.
        app.launch();
        app.signIn(NabCloud.PASSWORD);
        app.passSignUpSteps();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
        ContactsJobTest.forgetContactsDatabase();
    }

    @Test
    public void groupIsSharedAndASharedGroupIsReceived() throws Exception {
        // The groups tab: Family long-pressed, "share"; the share screen's groups row lists it,
        // then the share goes to a number typed in.
        ContactsJobTest.openContacts(app);
        ContactsShareJobTest.clickText(app.top().getWindow().getDecorView(), "Groups");
        // A one-element array lets the lambda keep the list it found; polling stops only when the
        // list exists and has at least one row.
        final ListView[] groups = { null };
        app.until(() -> (groups[0] = ContactsJobTest.groupsList(app.top().getWindow().getDecorView())) != null
                && groups[0].getCount() > 0, 30000);
        // The list's item-click listener is the fragment itself, which gives access to its
        // `mActionMode` and its inner callback.
        GroupListFragmentCursor list = (GroupListFragmentCursor) groups[0].getOnItemClickListener();
        groups[0].getOnItemLongClickListener().onItemLongClick(groups[0], null, 0, 0);
        // The action callback is invoked by hand with the mode that the long press just started
        // and a menu item built from a resource id.
        list.new ActionModeCallback().onActionItemClicked(list.mActionMode, new RoboMenuItem(2131559143));
        app.until(() -> app.top() instanceof ShareActivity, 10000);
        ShareActivity share = (ShareActivity) app.top();
        app.pump(500);
        share.findViewById(R.id.share_count_groups_row).performClick();
        app.pump(500);
        assertTrue(share.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof ShareEditGroupsFragment);
        assertTrue(ContactsJobTest.texts(share).contains("Family"));
        share.onBackPressed();
        app.pump(500);

        TextView input = share.findViewById(R.id.share_add_number_text);
        input.setText("5550009999");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.pump(300);
        share.getWindow().getDecorView().findViewById(R.id.btn_done).performClick();
        // The share is stored asynchronously; it is the only one so far, so index 0 is this
        // group's share.
        app.until(() -> !app.shares.shares().isEmpty(), 10000);
        CsStandIn.StoredShare sent = app.shares.shares().get(0);
        assertEquals(app.nab.wsg.user(NabCloud.USER).lcid, sent.owner);
        assertEquals("5550009999", sent.members.get(0).get("phoneNumber"));
        assertEquals(1, sent.resources.size());
        assertEquals("group", sent.resources.get(0).get("type"));
        assertEquals(family, sent.resources.get(0).get("itemUri"));

        // Another account shares its group Team with this user: the menu's "Shared", "Shared with
        // me", the share's options, "Download" save its contacts on the phone, in a group Team.
        // The stand-in numbers each address book's contacts from 1: the third and fourth are no ids of this user's.
        app.nab.wsg.addUser("5550009999", "other");
        String[] guids = new String[4];
        String[] cards = { "N:Ames;Al\r\nTEL;CELL:5554001", "N:Bell;Bo\r\nTEL;CELL:5554002",
                "N:Cole;Carol\r\nTEL;CELL:5553003", "N:Dunn;Dee\r\nTEL;CELL:5553004" };
        for (int i = 0; i < cards.length; i++) {
            guids[i] = app.nab.syncMl.add("5550009999", "BEGIN:VCARD\r\nVERSION:2.1\r\n" + cards[i] + "\r\nEND:VCARD\r\n").guid;
        }
        // Team holds the third and fourth cards, whose numbers are the ones checked after
        // download.
        String team = app.nab.wsg.addGroup("5550009999", "Team", guids[2], guids[3]).id;
        app.shares.create("lcid-5550009999", "<share><name>Team</name><visibility>private</visibility><member><userUid>"
                + app.nab.wsg.user(NabCloud.USER).lcid + "</userUid></member><resource><name>Team</name>"
                + "<type>group</type><itemUri>" + team + "</itemUri></resource></share>");
        app.top().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        app.until(() -> ContactsShareJobTest.clickItem(app.top().getWindow().getDecorView(), "Shared"), 10000);
        app.until(() -> app.top() instanceof GridListViewPager, 10000);
        app.pump(1000);
        // Shared-by-me is chosen first so the row for the group just shared can be clicked.
        ContactsShareJobTest.clickText(app.top().getWindow().getDecorView(), "Shared by me");
        app.pump(2000);
        // The shared Family opens on its members; its menu holds "Select contacts" alone, which
        // starts the selection.
        Activity lists = app.top();
        // Retried until the shared-by-me row reading "1 groups" exists and is clicked.
        app.until(() -> ContactsShareJobTest.clickItem(lists.getWindow().getDecorView(), "1 groups"), 20000);
        app.until(() -> app.top() instanceof GroupsContactsListActivity, 10000);
        BaseActivity shared = (BaseActivity) app.top();
        app.pump(1000);
        // The options menu is built by calling the panel callbacks directly: create adds the items
        // and prepare can then hide some, so the size check sees the final menu.
        RoboMenu menu = new RoboMenu(shared);
        shared.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        shared.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertEquals(1, menu.size());
        assertEquals("Select contacts", menu.getItem(0).getTitle().toString());
        // Choosing the single item must start the activity's action mode.
        shared.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
        assertTrue(shared.isActionModeActive());
        shared.finish();
        // The lists activity captured earlier must be on top again before switching to
        // shared-with-me.
        app.until(() -> app.top() == lists, 10000);
        ContactsShareJobTest.clickText(app.top().getWindow().getDecorView(), "Shared with me");
        app.pump(2000);
        app.until(() -> ContactsShareJobTest.shown(app.top().getWindow().getDecorView(), R.id.shareRow) != null, 20000);
        // This user has a single share addressed to it, so the first shown options button is
        // Team's.
        ContactsShareJobTest.shown(app.top().getWindow().getDecorView(), R.id.shareRow).performClick();
        app.pump(300);
        assertTrue(ContactsShareJobTest.clickItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Download"));
        // Both contacts of Team must be on the phone, one phone row each.
        app.until(() -> ContactsShareJobTest.phoneRows("5553003") == 1 && ContactsShareJobTest.phoneRows("5553004") == 1, 20000);
        // the group and its two memberships are written after the contacts
        ContentResolver phone = RuntimeEnvironment.getApplication().getContentResolver();
        // Finds the first group titled Team and counts membership rows that point at its row id.
        // It yields false until the group exists and true only at exactly two members. The
        // try-with-resources blocks close both cursors on every return.
        app.until(() -> {
            try (Cursor group = phone.query(Groups.CONTENT_URI, new String[] { Groups._ID }, Groups.TITLE + "=?",
                    new String[] { "Team" }, null)) {
                if (!group.moveToFirst()) {
                    return false;
                }
                try (Cursor members = phone.query(Data.CONTENT_URI, null, Data.MIMETYPE + "=? AND "
                        + GroupMembership.GROUP_ROW_ID + "=?", new String[] { GroupMembership.CONTENT_ITEM_TYPE, group.getString(0) }, null)) {
                    return members.getCount() == 2;
                }
            }
        }, 20000);
    }
}
