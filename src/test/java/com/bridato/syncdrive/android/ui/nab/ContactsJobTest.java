package com.bridato.syncdrive.android.ui.nab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.ui.gui.activities.ContactsViewPager;
import com.bridato.syncdrive.android.ui.nab.customViews.SecurePinneadHeaderListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 19 and 20 from the contacts screen home's contacts tile opens, with two contacts backed up
 * to the contacts cloud: the list, the search and the contact card.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    private final NabCloud nab = new NabCloud();

    @Before
    public void setUp() throws Exception {
        nab.start();
        nab.signIn();
        nab.provision("ann@example.com", "CLOUD_5GB");
        nab.syncMl.add(NabCloud.USER, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Archer;Ann\r\nTEL;CELL:5551001\r\nEND:VCARD\r\n");
        nab.syncMl.add(NabCloud.USER, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Baker;Bob\r\nTEL;HOME:5552002\r\nEND:VCARD\r\n");
    }

    @After
    public void tearDown() {
        nab.stop();
    }

    @Test
    public void cloudContactsAreListedSearchedAndShown() throws Exception {
        Activity contacts = Robolectric.buildActivity(ContactsViewPager.class).setup().get();
        final ListView list = (ListView) find(contacts.getWindow().getDecorView(), SecurePinneadHeaderListView.class);
        NabCloud.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == 4;
            }
        }, 30000);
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
