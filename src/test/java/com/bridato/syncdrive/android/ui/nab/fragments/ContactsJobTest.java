package com.bridato.syncdrive.android.ui.nab.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.AddToGroupActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ContactsViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.GroupsContactsListActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.nab.ContactCardActivity;
import com.bridato.syncdrive.android.ui.nab.customViews.SecurePinneadHeaderListView;
import com.torsavio.android.sync.databasehelpers.ContactsDatabaseHelper;
import com.torsavio.android.sync.provider.ContactsCloud;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;

import standin.cloud.CsStandIn;
import standin.cloud.WsgStandIn;

/**
 * Job 19 from home's contacts tile, signed in from the launcher with two contacts backed up to the
 * contacts cloud: the list, a card and the search from the screen's menu; a group made (the groups
 * tab lists it at once) and filled, then opened from the groups tab and a member removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactsJobTest.SearchBox.class)
public class ContactsJobTest {

    /** The platform's search box: notes the screen that asks for it (Robolectric shows none). */
    @Implements(SearchManager.class)
    public static class SearchBox extends ShadowSearchManager {
        static ComponentName askedBy;

        @Implementation
        protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity,
                Bundle appSearchData, boolean globalSearch) {
            askedBy = launchActivity;
        }
    }

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        app = homeWithTwoContacts();
    }

    /** Ann Archer and Bob Baker backed up to the contacts cloud; signed in from the launcher, on home. */
    static SignedInApp homeWithTwoContacts() throws Exception {
        forgetContactsDatabase();
        SignedInApp app = SignedInApp.start();
        app.nab.syncMl.add(NabCloud.USER, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Archer;Ann\r\nTEL;CELL:5551001\r\nEND:VCARD\r\n");
        app.nab.syncMl.add(NabCloud.USER, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Baker;Bob\r\nTEL;HOME:5552002\r\nEND:VCARD\r\n");
        app.launch();
        app.signIn(NabCloud.PASSWORD);
        app.passSignUpSteps();
        return app;
    }

    @After
    public void tearDown() throws Exception {
        app.stop();
        forgetContactsDatabase();
    }

    /** The cloud contacts database is held for the life of the process; each test has its own. */
    static void forgetContactsDatabase() throws Exception {
        Field database = ContactsDatabaseHelper.class.getDeclaredField("singleton");
        database.setAccessible(true);
        database.set(null, null);
    }

    @Test
    public void cloudContactsAreListedSearchedShownAndGrouped() throws Exception {
        ListView list = openContacts(app);
        Activity contacts = app.top();
        assertEquals("Ann Archer", ((Cursor) list.getItemAtPosition(1)).getString(2));
        assertEquals("Bob Baker", ((Cursor) list.getItemAtPosition(3)).getString(2));

        // A tapped contact opens its card, with her birthday as the cloud stores it (a plain date).
        ContentValues birthday = new ContentValues();
        birthday.put("contact_id", ((Cursor) list.getItemAtPosition(1)).getString(0));
        birthday.put("mimetype", "vnd.vcast.cursor.item/contact_event");
        birthday.put("data2", 3);
        birthday.put("data1", "1990-05-17");
        contacts.getContentResolver().insert(ContactsCloud.Data.CONTENT_URI, birthday);
        shadowOf(list).performItemClick(1);
        app.until(() -> app.top() instanceof ContactCardActivity && texts(app.top()).contains("5551001"), 10000);
        assertTrue(texts(app.top()).contains("Ann Archer"));
        assertTrue(texts(app.top()).contains("May 17"));
        app.top().finish();

        // The contacts screen's menu "Search"; the platform's search box hands the query on.
        assertTrue(search("bob").contains("Bob Baker"));
        assertTrue(search("zed").contains("No contacts match your search."));

        // The groups tab, looked at: no group yet; then back on the contacts tab.
        clickText(contacts.getWindow().getDecorView(), "Groups");
        app.until(() -> texts(contacts).contains("No groups yet."), 10000);
        clickText(contacts.getWindow().getDecorView(), "Device");

        // Bob selected, "add to group": the groups screen's "new group" asks for the name, then the
        // contacts list picks its members; the new group then takes Bob.
        String ann = app.nab.syncMl.contacts(NabCloud.USER).get(0).guid;
        String bob = app.nab.syncMl.contacts(NabCloud.USER).get(1).guid;
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
        // The selection bar offers what its code does for contacts, once each.
        RoboMenu bar = new RoboMenu(contacts);
        modes(list).onCreateActionMode(null, bar);
        modes(list).onPrepareActionMode(null, bar);
        assertEquals(Arrays.asList("Share group", "Add to group", "Share", "Download to phone", "Share contacts"), shown(bar));
        actionItem(app, list, 2131559334);
        app.until(() -> app.top() instanceof AddToGroupActivity, 10000);
        FragmentActivity addTo = (FragmentActivity) app.top();
        openList(app, addTo, 0);
        addTo.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(2131559361));
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(nameDialog.getWindow().getDecorView(), EditText.class)).setText("Family");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.until(() -> app.top() instanceof GroupsContactsListActivity, 10000);
        ListView members = openList(app, app.top(), 4);
        members.getOnItemLongClickListener().onItemLongClick(members, null, 1, 0);
        ((ContactListFragmentCursor) members.getOnItemClickListener()).mActionMode.finish();
        WsgStandIn.Group family = awaitMembers(Arrays.asList(ann));
        assertEquals("Family", family.name);
        // The contacts screen below, not left, lists the new group in its groups tab.
        app.until(() -> groupsList(contacts.getWindow().getDecorView()).getCount() > 0, 5000);
        // Back on the contacts list (the emulated resolver tells no list under the groups of the new
        // group), with Bob still selected, "add to group" again: the new group takes him.
        app.until(() -> app.top() == addTo, 10000);
        addTo.finish();
        app.pump(300);
        actionItem(app, list, 2131559334);
        app.until(() -> app.top() instanceof AddToGroupActivity && app.top() != addTo, 10000);
        shadowOf(openList(app, app.top(), 1)).performItemClick(0);
        awaitMembers(Arrays.asList(ann, bob));

        // The contacts screen's groups tab lists Family with both, and its menu and selection bar hold
        // each item the tab handles once; opened, its members show; Ann selected, "remove from group"
        // and its confirm: the group keeps Bob alone.
        app.top().finish();
        app.until(() -> app.top() instanceof ContactsViewPager, 10000);
        clickText(app.top().getWindow().getDecorView(), "Groups");
        final ListView[] groups = { null };
        app.until(() -> (groups[0] = groupsList(app.top().getWindow().getDecorView())) != null
                && groups[0].getCount() > 0, 30000);
        app.until(() -> texts(app.top()).contains("2 contacts"), 10000);
        RoboMenu menu = new RoboMenu(app.top());
        app.top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        app.top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        assertEquals(Arrays.asList("Sync all now", "Help", "Select"), shown(menu));
        RoboMenu groupsBar = new RoboMenu(app.top());
        GroupListFragmentCursor.ActionModeCallback groupsModes =
                ((GroupListFragmentCursor) groups[0].getOnItemClickListener()).new ActionModeCallback();
        groupsModes.onCreateActionMode(null, groupsBar);
        groupsModes.onPrepareActionMode(null, groupsBar);
        assertEquals(Arrays.asList("Share group", "Delete group"), shown(groupsBar));
        shadowOf(groups[0]).performItemClick(0);
        app.until(() -> app.top() instanceof GroupsContactsListActivity, 10000);
        ListView inFamily = openList(app, app.top(), 4);
        assertEquals("Ann Archer", ((Cursor) inFamily.getItemAtPosition(1)).getString(2));
        // The group's menu and selection bar hold what the group's list acts on, once each.
        RoboMenu groupMenu = new RoboMenu(app.top());
        app.top().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, groupMenu);
        app.top().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, groupMenu);
        assertEquals(Arrays.asList("Help", "Select multiple", "Share", "Select", "Search", "Sort by", "Delete group",
                "Add contacts"), shown(groupMenu));
        inFamily.getOnItemLongClickListener().onItemLongClick(inFamily, null, 1, 0);
        RoboMenu groupBar = new RoboMenu(app.top());
        modes(inFamily).onCreateActionMode(null, groupBar);
        modes(inFamily).onPrepareActionMode(null, groupBar);
        assertEquals(Arrays.asList("Share group", "Add to group", "Share", "Remove from group", "Download to phone",
                "Share contacts"), shown(groupBar));
        actionItem(app, inFamily, 2131559338);
        ShadowDialog.getLatestDialog().findViewById(R.id.first_button).performClick();
        awaitMembers(Arrays.asList(bob));
        // Back on the groups tab, Family counts Bob alone; deleted from the tab's selection bar, it
        // leaves the tab.
        app.top().finish();
        app.until(() -> app.top() instanceof ContactsViewPager && texts(app.top()).contains("1 contacts"), 10000);
        groups[0].getOnItemLongClickListener().onItemLongClick(groups[0], null, 0, 0);
        GroupListFragmentCursor tab = (GroupListFragmentCursor) groups[0].getOnItemClickListener();
        tab.new ActionModeCallback().onActionItemClicked(tab.mActionMode, new RoboMenuItem(2131559342));
        ShadowDialog.getLatestDialog().findViewById(R.id.first_button).performClick();
        app.until(() -> app.nab.wsg.user(NabCloud.USER).groups.isEmpty() && texts(app.top()).contains("No groups yet."), 30000);
        // the reply reaches this tab, not the group pickers' lists made since: its wait ends
        app.until(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    /** The list of the groups tab, once made. */
    static ListView groupsList(View view) {
        if (view instanceof ListView && ((ListView) view).getOnItemClickListener() instanceof GroupListFragmentCursor) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = groupsList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing this text. */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

    /** Home's contacts tile, tapped; the contacts screen's list once both contacts show. */
    static ListView openContacts(SignedInApp app) throws Exception {
        app.top().findViewById(2131558426).findViewById(R.id.snapshot_click_area).performClick();
        app.until(() -> app.top() instanceof ContactsViewPager, 10000);
        return openList(app, app.top(), 4);
    }

    private WsgStandIn.Group awaitMembers(final List<String> guids) throws Exception {
        app.until(() -> {
            Collection<WsgStandIn.Group> groups = app.nab.wsg.user(NabCloud.USER).groups.values();
            return groups.size() == 1 && new ArrayList<String>(groups.iterator().next().members).equals(guids);
        }, 30000);
        return app.nab.wsg.user(NabCloud.USER).groups.values().iterator().next();
    }

    /**
     * The list of the screen, once it holds this many rows (section headers included) and the
     * contacts screen's reload after its cloud refresh is over.
     */
    static ListView openList(SignedInApp app, final Activity screen, final int rows) throws Exception {
        final long[] since = { Long.MAX_VALUE };
        final View[] seen = { null };
        app.until(() -> {
            View list = find(screen.getWindow().getDecorView(), SecurePinneadHeaderListView.class);
            if (list == null || list != seen[0] || ((ListView) list).getCount() != rows) {
                seen[0] = list;
                since[0] = System.currentTimeMillis();
                return false;
            }
            return System.currentTimeMillis() - since[0] > 500;
        }, 30000);
        return (ListView) seen[0];
    }

    /** Taps an item of the selection's action bar. */
    static void actionItem(SignedInApp app, ListView members, int itemId) throws Exception {
        modes(members).onActionItemClicked(((ContactListFragmentCursor) members.getOnItemClickListener()).mActionMode,
                new RoboMenuItem(itemId));
        app.pump(500);
    }

    /** The selection's action bar of the list. */
    private static ContactListFragmentCursor.ActionModeCallback modes(ListView members) throws Exception {
        Field callback = ContactListFragmentCursor.class.getDeclaredField("actionModeCallback");
        callback.setAccessible(true);
        return (ContactListFragmentCursor.ActionModeCallback) callback.get(members.getOnItemClickListener());
    }

    /** The titles of the menu's shown items. */
    private static List<String> shown(RoboMenu menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    /**
     * "Search" of the contacts screen's options menu, then the query typed in the search box, which
     * sends it to the searchable the manifest names for the screen; the texts of the results
     * screen, which is then left.
     */
    private List<String> search(String query) throws Exception {
        Activity contacts = app.top();
        RoboMenu menu = new RoboMenu(contacts);
        contacts.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        contacts.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem search = null;
        for (int i = menu.size() - 1; i >= 0; i--) {
            if (menu.getItem(i).isVisible() && "Search".equals(menu.getItem(i).getTitle().toString())) {
                search = menu.getItem(i);
            }
        }
        SearchBox.askedBy = null;
        contacts.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, search);
        assertEquals(contacts.getComponentName(), SearchBox.askedBy);
        String searchable = contacts.getPackageManager().getActivityInfo(SearchBox.askedBy,
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
        Activity results = app.open(new Intent(Intent.ACTION_SEARCH).setClassName(contacts, searchable)
                .putExtra(SearchManager.QUERY, query));
        app.pump(1000);
        List<String> texts = texts(results);
        results.finish();
        return texts;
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
