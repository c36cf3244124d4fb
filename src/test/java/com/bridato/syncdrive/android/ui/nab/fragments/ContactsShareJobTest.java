package com.bridato.syncdrive.android.ui.nab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CsStandIn;

/**
 * Job 20 from home's contacts tile, signed in from the launcher with two contacts backed up to the
 * contacts cloud: a contact shared with another account.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsShareJobTest {

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = ContactsJobTest.homeWithTwoContacts();
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
        ContactsJobTest.forgetContactsDatabase();
    }

    @Test
    public void contactIsSharedWithAnotherAccount() throws Exception {
        // Ann selected, "share": the share screen's contacts row opens her to edit, then the share
        // goes to a number typed in.
        ListView list = ContactsJobTest.openContacts(app);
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
        share.onBackPressed();
        app.pump(500);

        TextView input = share.findViewById(R.id.share_add_number_text);
        input.setText("5550009999");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.pump(300);
        share.getWindow().getDecorView().findViewById(R.id.btn_done).performClick();
        app.until(() -> !app.shares.shares().isEmpty(), 10000);
        CsStandIn.StoredShare sent = app.shares.shares().get(0);
        assertEquals(app.nab.wsg.user(NabCloud.USER).lcid, sent.owner);
        assertEquals("5550009999", sent.members.get(0).get("phoneNumber"));
        assertEquals(1, sent.resources.size());
        assertEquals("contact", sent.resources.get(0).get("type"));
        assertEquals(ann, sent.resources.get(0).get("itemUri"));
    }
}
