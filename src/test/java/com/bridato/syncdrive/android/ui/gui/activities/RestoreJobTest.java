/*
 * Checks restore end to end under Robolectric. setUp charges the battery, signs the package,
 * installs the providers and registers storage figures with room, then signs in to home. The test
 * seeds one vault picture and two SMS plus one call for the account, opens the tools screen
 * through openTools, and twice taps the first row, checks the counts on RestoreActivity, taps
 * restore and waits for the tools screen to return with the call and file written. The final
 * checks expect exactly one file and one row per item, so the second pass must have added nothing.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.PhoneProviders;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Job 9: from home's menu, the tools list's Restore row counts what the cloud holds for the account
 * (the vault's media, the message store's messages and calls) and restores it to the phone: media to
 * its storage, messages and calls into its SMS and call-log providers; a second restore writes none twice.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreJobTest {

    /**
     * The Robolectric application, used for the battery broadcast, package info, storage paths and
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null if setUp fails before home() returns, which is why tearDown checks it.
     */
    private SignedInApp phone;

    @Before
    public void setUp() throws Exception {
        // the phone: charged, the app installed (signed), its providers, its storage mounted with room
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // A fixed signature is set on the package info, so any signature read by the app finds
        // one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 48, -126, 1, 2, 3 }) };
        PhoneProviders.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each root the app may measure reports 100000 blocks with 50000 free and 50000 available
        // through ShadowStatFs, so free-space checks see room.
        for (File root : new File[] { new File("/"), Environment.getExternalStorageDirectory(), app.getExternalCacheDir(),
                app.getExternalFilesDir(null), app.getFilesDir() }) {
            ShadowStatFs.registerStats(root, 100000, 50000, 50000);
        }
        phone = SignedInApp.home();
    }

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void mediaMessagesAndCallsOfTheAccountAreRestoredOnce() throws Exception {
        // The account id comes from the preferences named by application_label, key UserID; the
        // vault and message store are keyed by it, so the seeded items belong to this account.
        String user = app.getSharedPreferences(app.getString(R.string.application_label), Context.MODE_PRIVATE).getString("UserID", "");
        // One three-byte picture under /Pictures; the final assertions expect those bytes in
        // CloudDownloads/beach.jpg.
        phone.vault.addFile(user, "/Pictures", "beach.jpg", "image/jpeg", new byte[] { 1, 2, 3 });
        // Each store call adds one JSON item; two sms items and one call give the expected
        // Messages (2) and Call logs (1).
        phone.messages.store(user, "{\"type\":\"sms\",\"direction\":\"in\",\"sender\":\"5550199\",\"received\":"
                + "\"2014-05-13T16:53:21+0000\",\"body\":\"message 1\",\"attribute\":[{\"name\":\"d\",\"value\":\"1\"}]}");
        phone.messages.store(user, "{\"type\":\"sms\",\"direction\":\"out\",\"recipient\":[\"5550199\"],\"sent\":"
                + "\"2014-05-13T16:54:00+0000\",\"body\":\"message 2\",\"attribute\":[{\"name\":\"d\",\"value\":\"2\"}]}");
        phone.messages.store(user, "{\"type\":\"call\",\"direction\":\"out\",\"recipient\":[\"5550142\"],\"sent\":"
                + "\"2014-05-13T17:00:00+0000\",\"duration\":61,\"attribute\":[{\"name\":\"a\",\"value\":\"2\"}]}");
        Activity tools = openTools(phone);
        File restored = new File(Environment.getExternalStorageDirectory(), "CloudDownloads/beach.jpg");

        // Two passes with the same taps: the first restores everything and the second lets the
        // final counts show nothing was written twice.
        for (int run = 0; run < 2; run++) {
            ((ListView) tools.findViewById(R.id.tools_main_list)).performItemClick(null, 0, 0);
            // Restore is ready when RestoreActivity is on top with its restore button shown; the
            // counts are read only after that.
            phone.until(() -> phone.top() instanceof RestoreActivity
                    && phone.top().findViewById(R.id.restore_button).isShown(), 20000);
            Activity restore = phone.top();
            assertEquals("Photos (1)", ((TextView) restore.findViewById(R.id.action_button_1_title)).getText().toString());
            assertEquals("Messages (2)", ((TextView) restore.findViewById(R.id.action_button_5_title)).getText().toString());
            assertEquals("Call logs (1)", ((TextView) restore.findViewById(R.id.action_button_6_title)).getText().toString());
            restore.findViewById(R.id.restore_button).performClick();
            // On the second pass these conditions already hold from the first, so the wait returns
            // at once and the pump below gives that pass time to write.
            phone.until(() -> phone.top() == tools && !PhoneProviders.calls.strings("SELECT _id FROM calls").isEmpty()
                    && restored.exists(), 30000);
            // Lets late writes of this pass land before the next pass or the final checks.
            phone.pump(3000);
        }
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(restored.toPath()));
        // Only beach.jpg may be in the folder; a second copy under another name would fail here.
        assertEquals(List.of("beach.jpg"), List.of(restored.getParentFile().list()));
        // Ordered by date, each row is address and body joined by a bar; a duplicated SMS would
        // add a row.
        assertEquals(List.of("5550199|message 1", "5550199|message 2"),
                PhoneProviders.sms.strings("SELECT address || '|' || body FROM sms ORDER BY date"));
        assertEquals(List.of("5550142|61"), PhoneProviders.calls.strings("SELECT number || '|' || duration FROM calls"));
    }

    /** Home's sliding menu, its Tools row. */
    static Activity openTools(SignedInApp phone) throws Exception {
        // Home must be on top; the cast to BaseActivity reaches its sliding menu, which is shown
        // before its list is read.
        Activity home = phone.top();
        ((BaseActivity) home).mSlidingMenu.showMenu();
        ListView menu = home.findViewById(android.R.id.list);
        int row = 0;
        // The row is the one whose item id equals the sliding_menu_tools string resource; the loop
        // assumes that row exists.
        while (menu.getAdapter().getItemId(row) != R.string.sliding_menu_tools) {
            row++;
        }
        // A real row view and the resource id as item id are passed, as a touch on that row would.
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, R.string.sliding_menu_tools);
        phone.until(() -> phone.top() instanceof ToolsActivity, 20000);
        return phone.top();
    }
}
