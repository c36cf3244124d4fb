/*
 * Drives the signed-in app under Robolectric through sharing a contact and receiving shared
 * contacts. setUp builds the home screen with two contacts in the cloud and tearDown stops the app
 * and clears the contacts database. The test first shares the first listed contact to a typed
 * number and checks what `app.shares` recorded. It then adds a second account, creates two shares
 * addressed to this user, opens the two-item share and downloads the other. The static helpers
 * walk the view tree to find and click views and count phone rows; GroupShareJobTest calls them
 * too.
 */
package com.bridato.syncdrive.android.ui.nab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CsStandIn;

/**
 * Job 20 from home's contacts tile, signed in from the launcher with two contacts backed up to the
 * contacts cloud: the selection bar's share screen; a contact shared with another account; two
 * contacts another account shares, listed by name when their share is opened from the shared-with-me
 * list; a contact another account shares, saved on the phone from that list.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsShareJobTest {

    /**
     * Rebuilt for every test by setUp, so no screen or cloud state carries over between tests.
     */
    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = ContactsJobTest.homeWithTwoContacts();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
        // Runs after `stop` so the next test starts with an empty contacts database.
        ContactsJobTest.forgetContactsDatabase();
    }

    @Test
    public void contactIsSharedAndASharedContactIsReceived() throws Exception {
        // Ann selected, the bar's "Share": the share screen opens on her; left, the list goes on.
        ListView list = ContactsJobTest.openContacts(app);
        Activity contacts = app.top();
        // The long-click listener is called directly with a null view, so only the position
        // argument picks the row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ContactsJobTest.actionItem(app, list, 2131559336);
        // `until` polls the condition up to the given number of milliseconds; the share screen
        // opens asynchronously after the action item.
        app.until(() -> app.top() instanceof ShareActivity, 10000);
        app.top().findViewById(R.id.share_count_contacts_row).performClick();
        app.pump(500);
        assertTrue(ContactsJobTest.texts(app.top()).contains("Ann Archer"));
        app.top().finish();
        // The contacts activity captured before sharing must be back on top, because the same
        // `list` is reused for the second selection.
        app.until(() -> app.top() == contacts, 10000);

        // Ann selected, "share contacts": the share screen's contacts row opens her to edit, then
        // the share goes to a number typed in.
        String ann = app.nab.syncMl.contacts(NabCloud.USER).get(0).guid;
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ContactsJobTest.actionItem(app, list, 2131559359);
        app.until(() -> app.top() instanceof ShareActivity, 10000);
        ShareActivity share = (ShareActivity) app.top();
        share.findViewById(R.id.share_count_contacts_row).performClick();
        app.pump(500);
        assertTrue(share.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof ShareEditContactsFragment);
        assertTrue(ContactsJobTest.texts(share).contains("Ann Archer"));
        // Back leaves the edit fragment and returns to the share screen, whose number field and
        // done button are used next.
        share.onBackPressed();
        app.pump(500);

        TextView input = share.findViewById(R.id.share_add_number_text);
        input.setText("5550009999");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.pump(300);
        share.getWindow().getDecorView().findViewById(R.id.btn_done).performClick();
        // The share is stored asynchronously; since nothing was shared before, the first stored
        // share is the one just sent.
        app.until(() -> !app.shares.shares().isEmpty(), 10000);
        CsStandIn.StoredShare sent = app.shares.shares().get(0);
        assertEquals(app.nab.wsg.user(NabCloud.USER).lcid, sent.owner);
        assertEquals("5550009999", sent.members.get(0).get("phoneNumber"));
        assertEquals(1, sent.resources.size());
        assertEquals("contact", sent.resources.get(0).get("type"));
        assertEquals(ann, sent.resources.get(0).get("itemUri"));

        // Another account shares Carol, and Al and Bo, with this user: the menu's "Shared", "Shared
        // with me"; the share of two opens on its contacts by name; Carol's share's options,
        // "Download" save her on the phone.
        // The stand-in numbers each address book's contacts from 1; the third is no id of this user's.
        app.nab.wsg.addUser("5550009999", "other");
        String[] guids = new String[3];
        String[] cards = { "N:Ames;Al\r\nTEL;CELL:5554001", "N:Bell;Bo\r\nTEL;CELL:5554002",
                "N:Cole;Carol\r\nTEL;CELL:5553003" };
        for (int i = 0; i < cards.length; i++) {
            // Each card goes into the second account's book in order, so `guids[2]` is the third
            // card, the single-contact share's resource.
            guids[i] = app.nab.syncMl.add("5550009999", "BEGIN:VCARD\r\nVERSION:2.1\r\n" + cards[i] + "\r\nEND:VCARD\r\n").guid;
        }
        String carol = guids[2];
        app.shares.create("lcid-5550009999", "<share><name>Carol</name><visibility>private</visibility><member><userUid>"
                + app.nab.wsg.user(NabCloud.USER).lcid + "</userUid></member><resource><name>Carol Cole</name>"
                + "<type>contact</type><itemUri>" + carol + "</itemUri></resource></share>");
        // The second share holds two contact resources, which is what gives its row the "2 items"
        // subtitle searched for below.
        app.shares.create("lcid-5550009999", "<share><name>Friends</name><visibility>private</visibility><member><userUid>"
                + app.nab.wsg.user(NabCloud.USER).lcid + "</userUid></member><resource><name>Al Ames</name>"
                + "<type>contact</type><itemUri>" + guids[0] + "</itemUri></resource><resource><name>Bo Bell</name>"
                + "<type>contact</type><itemUri>" + guids[1] + "</itemUri></resource></share>");
        // The stand-in dates each change a second after the last: the lists ask up to now.
        app.pump(5000);
        // The home item opens navigation; `clickItem` is retried inside `until` because the
        // "Shared" row may not be drawn yet.
        app.top().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        app.until(() -> clickItem(app.top().getWindow().getDecorView(), "Shared"), 10000);
        app.until(() -> app.top() instanceof GridListViewPager, 10000);
        app.pump(1000);
        clickText(app.top().getWindow().getDecorView(), "Shared by me");
        app.pump(2000);
        clickText(app.top().getWindow().getDecorView(), "Shared with me");
        app.pump(2000);
        // The row's options button of the list shown (the hidden "Shared by me" list has one too).
        app.until(() -> shown(app.top().getWindow().getDecorView(), R.id.shareRow) != null, 20000);
        Activity lists = app.top();
        View row = shown(lists.getWindow().getDecorView(), R.id.shareRow);
        // Climbs from the visible options button to the row that is a direct child of a list,
        // which gives the shared-with-me list.
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        AbsListView withMe = (AbsListView) row.getParent();
        int two = 0;
        // Builds a fresh row view for each position and stops at the first whose subtitle reads "2
        // items"; with no such row `two` ends equal to the count.
        while (two < withMe.getCount() && !"2 items".contentEquals(((TextView) withMe.getAdapter().getView(two, null, withMe)
                .findViewById(R.id.subtitle)).getText())) {
            two++;
        }
        withMe.performItemClick(withMe.getAdapter().getView(two, null, withMe), two, withMe.getItemIdAtPosition(two));
        app.until(() -> app.top() instanceof ShareActivity, 10000);
        Activity received = app.top();
        // The share screen loads its contacts asynchronously, so the names are polled for.
        app.until(() -> ContactsJobTest.texts(received).containsAll(Arrays.asList("Al Ames", "Bo Bell")), 20000);
        received.finish();
        app.until(() -> app.top() == lists, 10000);
        // `1 - two` assumes exactly two rows: if the two-item share is at 0 the other is at 1, and
        // the reverse.
        withMe.getAdapter().getView(1 - two, null, withMe).findViewById(R.id.shareRow).performClick();
        app.pump(300);
        assertTrue(clickItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Download"));
        // Download ends when exactly one phone data row holds the third card's number.
        app.until(() -> phoneRows("5553003") == 1, 20000);
    }

    /**
     * Counts rows in the contacts Data table with the phone MIME type and a DATA1 equal to
     * `number`. The match is exact text, so a number stored in another format is not counted. The
     * cursor is closed before the count is returned.
     */
    static int phoneRows(String number) {
        Cursor phone = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null, ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA1 + "=?",
                new String[] { Phone.CONTENT_ITEM_TYPE, number }, null);
        int rows = phone.getCount();
        phone.close();
        return rows;
    }

    /** Taps the row of a list that shows this text. */
    static boolean clickItem(View view, String text) {
        // Only a shown TextView matches, so text on a hidden page of the pager is skipped; a match
        // outside any list falls through and the search goes on among siblings.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AbsListView)) {
                row = (View) row.getParent();
            }
            if (row.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) row.getParent();
                int position = list.getPositionForView(row);
                // Returns whatever `performItemClick` returns, so a list without an item-click
                // listener counts as no click and the search continues.
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickItem(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search in child order for the first view with this id that `isShown`; a hidden
     * match does not end the search.
     */
    static View shown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean clickText(View view, String text) {
        // Unlike `clickItem` there is no visibility check, so the first matching TextView in tree
        // order is clicked even if hidden. If `performClick` returns false because there is no
        // listener, the search moves on.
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
}
