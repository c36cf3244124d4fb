package com.bridato.syncdrive.android.ui.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.application.InjectedApplication;
import com.bridato.syncdrive.android.model.atp.AtpHelper;
import com.bridato.syncdrive.android.model.configuration.ApiConfigUpdater;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.sync.SyncService;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.widget.ItemsListView;
import com.bridato.syncdrive.android.ui.nab.WifiLogin;
import com.bridato.syncdrive.android.ui.nab.util.DownloadGlobalConfigTaskFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CsStandIn;

/**
 * Job 8: two pictures handed to the share action (as the grid's share action hands them) are shared with
 * an e-mail address and a phone number through the shares stand-in; a share with no valid recipient gets
 * the app's message and sends nothing; the share lists show the share under "Shared by me" and another
 * account's share under "Shared with me".
 */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    private SignedInApp app;

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void picturesAreSharedAndBothShareListsShowShares() throws Exception {
        app = SignedInApp.start();
        Activity caller = signIn();
        ShareMetaDataFragment holder = new ShareMetaDataFragment();
        ((InjectedApplication) RuntimeEnvironment.getApplication()).inject(holder);
        List<DescriptionItem> items = new ArrayList<DescriptionItem>();
        for (int i = 1; i <= 2; i++) {
            PictureDescriptionItem picture = new PictureDescriptionItem();
            picture.setTitle("photo" + i + ".jpg");
            picture.setContentToken("ct" + i);
            items.add(picture);
        }
        holder.mShareOptionsHelper.shareList(caller, items, new ListQueryDto("PICTURE"), false, false);
        app.pump(1000);
        ShareActivity share = (ShareActivity) app.top();
        String screen = SignedInApp.text(share.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Share pictures\n") && screen.contains("2 pictures\n"));

        TextView input = share.findViewById(R.id.share_add_number_text);
        View done = share.getWindow().getDecorView().findViewById(R.id.btn_done);
        enter(input, "bob");
        assertEquals("Enter a valid email address or 10-digit mobile number.", ShadowToast.getTextOfLatestToast());
        done.performClick();
        app.pump(500);
        assertTrue(app.shares.shares().isEmpty());

        enter(input, "bob@example.com");
        enter(input, "5551230000");
        done.performClick();
        app.until(() -> !app.shares.shares().isEmpty(), 10000);
        app.pump(500);
        CsStandIn.StoredShare sent = app.shares.shares().get(0);
        assertEquals("lcid-1", sent.owner);
        assertEquals("bob@example.com", sent.members.get(0).get("email"));
        assertEquals("5551230000", sent.members.get(1).get("phoneNumber"));
        assertEquals(2, sent.resources.size());
        assertEquals("ct2", sent.resources.get(1).get("contentToken"));
        assertEquals("Your items were shared with bob@example.com and 5551230000.", ShadowToast.getTextOfLatestToast());

        app.shares.create("lcid-2", "<share><name>Trip</name><visibility>private</visibility>"
                + "<member><email>ann@example.com</email><userUid>lcid-1</userUid></member>"
                + "<resource><name>beach.jpg</name><type>file</type><subType>image</subType><contentToken>ct9</contentToken></resource>"
                + "<resource><name>sea.jpg</name><type>file</type><subType>image</subType><contentToken>ct8</contentToken></resource>"
                + "</share>");
        Activity lists = app.open(new Intent(caller, GridListViewPager.class).putExtra("adapter_type", "SHARE")
                .putExtra("page_index", 0));
        app.pump(500);
        clickText(lists.getWindow().getDecorView(), "Shared by me");
        app.pump(2000);
        clickText(lists.getWindow().getDecorView(), "Shared with me");
        app.pump(2000);
        List<ListView> tabs = new ArrayList<ListView>();
        collectLists(lists.getWindow().getDecorView(), tabs);
        assertEquals(2, tabs.size());
        assertEquals(1, tabs.get(0).getAdapter().getCount());
        assertEquals(1, tabs.get(1).getAdapter().getCount());
        String shown = SignedInApp.text(lists.getWindow().getDecorView());
        assertTrue(shown, shown.contains("2 pictures\n2 items\n"));
    }

    /** Signs in as the app does with a stored sign-in: the global and carrier config, then the ATP token. */
    private Activity signIn() throws Exception {
        app.vault.addUser("lcid-1", "token-1");
        Activity splash = app.launch();
        WifiLogin login = new WifiLogin();
        SyncService sync = new SyncService();
        ShareMetaDataFragment holder = new ShareMetaDataFragment();
        InjectedApplication graph = (InjectedApplication) RuntimeEnvironment.getApplication();
        graph.inject(login);
        graph.inject(sync);
        graph.inject(holder);
        ((DownloadGlobalConfigTaskFactory) field(login, "mDownloadGlobalConfigTaskFactory")).newDownloadGlobalConfigTask(null)
                .execute().get();
        holder.mApiConfigManager.setSncLocationUri(app.nab.cloud.url("/snc"));
        ((ApiConfigUpdater) field(sync, "mApiConfigUpdater")).refreshConfig2(holder.mApiConfigManager.getSncLocale(), true);
        ((AtpHelper) field(login, "mAtpHelper")).authenticateWithRefreshToken("refresh-lcid-1");
        return splash;
    }

    private void enter(TextView input, String text) throws Exception {
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.pump(300);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static boolean clickText(View view, String text) {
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

    private static void collectLists(View view, List<ListView> lists) {
        if (view instanceof ItemsListView) {
            lists.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }
}
