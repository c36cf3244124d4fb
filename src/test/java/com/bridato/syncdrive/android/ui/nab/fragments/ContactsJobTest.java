package com.bridato.syncdrive.android.ui.nab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.nab.Util.NabActions;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.activities.AddToGroupActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.GroupsContactsListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.nab.ContactCardActivity;
import com.bridato.syncdrive.android.ui.nab.ContactSearchResultsActivity;
import com.bridato.syncdrive.android.ui.nab.customViews.SecurePinneadHeaderListView;
import com.torsavio.android.sync.databasehelpers.ContactsDatabaseHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.WsgStandIn;

/**
 * Jobs 19 and 20 from the contacts screen home's contacts tile opens (as its intent opens it), with
 * two contacts backed up to the contacts cloud: the list, a card and the search; groups made, filled
 * and emptied; contacts shared and a shared contact received.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    private final NabCloud nab = new NabCloud();

    @Before
    public void setUp() throws Exception {
        forgetContactsDatabase();
        nab.start();
        nab.signIn();
        nab.provision("ann@example.com", "CLOUD_5GB");
        backUpTwoContacts(nab);
    }

    /** Ann Archer and Bob Baker in the user's cloud address book. */
    static void backUpTwoContacts(NabCloud nab) {
        nab.syncMl.add(NabCloud.USER, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Archer;Ann\r\nTEL;CELL:5551001\r\nEND:VCARD\r\n");
        nab.syncMl.add(NabCloud.USER, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Baker;Bob\r\nTEL;HOME:5552002\r\nEND:VCARD\r\n");
    }

    @After
    public void tearDown() throws Exception {
        nab.stop();
        forgetContactsDatabase();
    }

    /** The cloud contacts database is held for the life of the process; each test has its own. */
    static void forgetContactsDatabase() throws Exception {
        Field database = ContactsDatabaseHelper.class.getDeclaredField("singleton");
        database.setAccessible(true);
        database.set(null, null);
    }

    @Test
    public void cloudContactsAreListedSearchedAndShown() throws Exception {
        Activity contacts = Robolectric.buildActivity(ContactsViewPager.class).setup().get();
        ListView list = openList(contacts, 4);
        assertEquals("Ann Archer", ((Cursor) list.getItemAtPosition(1)).getString(2));
        assertEquals("Bob Baker", ((Cursor) list.getItemAtPosition(3)).getString(2));
        assertTrue(texts(contacts).contains("Ann Archer"));

        shadowOf(list).performItemClick(1);
        Intent card = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ContactCardActivity.class.getName(), card.getComponent().getClassName());
        final Activity cardScreen = Robolectric.buildActivity(ContactCardActivity.class, card).setup().get();
        NabCloud.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(cardScreen).contains("5551001");
            }
        }, 10000);
        assertTrue(texts(cardScreen).contains("Ann Archer"));

        assertTrue(texts(search("bob")).contains("Bob Baker"));
        assertTrue(texts(search("zed")).contains("No contacts match your search."));
    }

    @Test
    public void groupsAreCreatedFilledAndEmptied() throws Exception {
        openList(Robolectric.buildActivity(ContactsViewPager.class).setup().get(), 4);
        String ann = nab.syncMl.contacts(NabCloud.USER).get(0).guid;
        String bob = nab.syncMl.contacts(NabCloud.USER).get(1).guid;

        // The groups tab's "new group" asks for the name, then the contacts list picks its members.
        FragmentActivity groupsTab = Robolectric.buildActivity(ContactsViewPager.class,
                new Intent().putExtra("adapter_type", "GROUPS")).setup().get();
        ((GroupListFragmentCursor) openList(groupsTab, 0).getOnItemClickListener())
                .onOptionsItemSelected(new RoboMenuItem(2131559361));
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(nameDialog.getWindow().getDecorView(), EditText.class)).setText("Family");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FragmentActivity picker = start(groupsTab, GroupsContactsListActivity.class);
        ListView members = openList(picker, 4);
        members.getOnItemLongClickListener().onItemLongClick(members, null, 1, 0);
        ((ContactListFragmentCursor) members.getOnItemClickListener()).mActionMode.finish();
        WsgStandIn.Group family = awaitMembers(Arrays.asList(ann));
        assertEquals("Family", family.name);

        // From the contacts list, "add to group" picks the group for the selected contact.
        FragmentActivity contacts = Robolectric.buildActivity(ContactsViewPager.class).setup().get();
        ListView all = openList(contacts, 4);
        all.getOnItemLongClickListener().onItemLongClick(all, null, 3, 0);
        actionItem(all, 2131559334);
        FragmentActivity addTo = start(contacts, AddToGroupActivity.class);
        shadowOf(openList(addTo, 1)).performItemClick(0);
        awaitMembers(Arrays.asList(ann, bob));

        // The group opened from the groups tab lists both; Bob is removed after the confirmation.
        groupsTab = Robolectric.buildActivity(ContactsViewPager.class,
                new Intent().putExtra("adapter_type", "GROUPS")).setup().get();
        shadowOf(openList(groupsTab, 1)).performItemClick(0);
        FragmentActivity group = start(groupsTab, GroupsContactsListActivity.class);
        members = openList(group, 4);
        members.getOnItemLongClickListener().onItemLongClick(members, null, 3, 0);
        actionItem(members, 2131559338);
        ShadowDialog.getLatestDialog().findViewById(R.id.first_button).performClick();
        awaitMembers(Arrays.asList(ann));
    }

    @Test
    public void contactsAreSharedAndReceived() throws Exception {
        // The contact selected in the list goes to the share screen, whose contacts row opens it to edit.
        FragmentActivity contacts = Robolectric.buildActivity(ContactsViewPager.class).setup().get();
        ListView all = openList(contacts, 4);
        all.getOnItemLongClickListener().onItemLongClick(all, null, 1, 0);
        actionItem(all, 2131559359);
        FragmentActivity share = start(contacts, ShareActivity.class);
        share.findViewById(R.id.share_count_contacts_row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof ShareEditContactsFragment);
        assertTrue(texts(share).contains("Ann Archer"));

        // A contact another account shares is fetched with the share's token, then saved on the phone,
        // with the requests the shared-with-me screen makes.
        nab.wsg.addUser("5550009999", "other");
        // The stand-in numbers each address book's contacts from 1; the third is no id of this user's.
        String carol = null;
        for (String card : new String[] { "N:Ames;Al\r\nTEL;CELL:5554001", "N:Bell;Bo\r\nTEL;CELL:5554002",
                "N:Cole;Carol\r\nTEL;CELL:5553003" }) {
            carol = nab.syncMl.add("5550009999", "BEGIN:VCARD\r\nVERSION:2.1\r\n" + card + "\r\nEND:VCARD\r\n").guid;
        }
        nab.wsg.addShare("5550009999", "share-1", "token-1");
        Map<String, Object> fetch = new HashMap<String, Object>();
        fetch.put("type", "contacts");
        fetch.put("shareUid", "share-1");
        fetch.put("shareToken", "token-1");
        fetch.put("resource_guid", carol);
        fetch.put("resource_name", "Carol Cole");
        nab.call(NabActions.GET_SHARED_CONTACT_OR_GROUP, fetch);
        Map<String, Object> download = new HashMap<String, Object>();
        download.put("CONTACTS_DIRECT_DOWNLOAD", new ArrayList<String>(Arrays.asList(carol)));
        nab.call(NabActions.DOWNLOAD_SHARED_CONTACTS, download);
        Cursor phone = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null, ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA1 + "=?",
                new String[] { Phone.CONTENT_ITEM_TYPE, "5553003" }, null);
        assertEquals(1, phone.getCount());
        phone.close();
    }

    private WsgStandIn.Group awaitMembers(final List<String> guids) throws Exception {
        NabCloud.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Collection<WsgStandIn.Group> groups = nab.wsg.user(NabCloud.USER).groups.values();
                return groups.size() == 1 && new ArrayList<String>(groups.iterator().next().members).equals(guids);
            }
        }, 30000);
        return nab.wsg.user(NabCloud.USER).groups.values().iterator().next();
    }

    /**
     * The list of the screen, once it holds this many rows (section headers included) and the
     * contacts screen's reload after its cloud refresh is over.
     */
    static ListView openList(final Activity screen, final int rows) throws Exception {
        final long[] since = { Long.MAX_VALUE };
        final View[] seen = { null };
        NabCloud.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View list = find(screen.getWindow().getDecorView(), SecurePinneadHeaderListView.class);
                if (list == null || list != seen[0] || ((ListView) list).getCount() != rows) {
                    seen[0] = list;
                    since[0] = System.currentTimeMillis();
                    return false;
                }
                return System.currentTimeMillis() - since[0] > 500;
            }
        }, 30000);
        return (ListView) seen[0];
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Taps an item of the selection's action bar. */
    private static void actionItem(ListView members, int itemId) throws Exception {
        ContactListFragmentCursor list = (ContactListFragmentCursor) members.getOnItemClickListener();
        Field callback = ContactListFragmentCursor.class.getDeclaredField("actionModeCallback");
        callback.setAccessible(true);
        ((ContactListFragmentCursor.ActionModeCallback) callback.get(list)).onActionItemClicked(list.mActionMode,
                new RoboMenuItem(itemId));
        NabCloud.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        }, 1000);
    }

    private static Activity search(String query) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        Activity results = Robolectric.buildActivity(ContactSearchResultsActivity.class, intent).setup().get();
        NabCloud.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        }, 1000);
        return results;
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
