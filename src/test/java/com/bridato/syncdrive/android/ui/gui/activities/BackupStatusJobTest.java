/*
 * Drives the signed-in app from home through Robolectric to check the backup status screen. It
 * seeds the phone's SMS and call log providers, opens the messages tile, starts a backup from its
 * menu, and checks the count and time shown before and after. The test platform only records
 * service starts, so a polling loop starts each recorded SyncService intent itself. The last-sync
 * time the app stores in shared preferences is then the expected time on both the messages screen
 * and the call logs screen.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.PhoneProviders;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.sync.SyncService;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 10, the backup status: from home, the messages tile's screen backs up the phone's messages and calls and then
 * shows how many are backed up and when; the call logs tile's screen shows the calls.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupStatusJobTest {

    /**
     * The Robolectric application: it receives the sticky broadcast, takes the provider inserts
     * and holds the queue of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until setUp reaches SignedInApp.home(), which is why tearDown checks it.
     */
    private SignedInApp phone;

    @Before
    public void setUp() throws Exception {
        // A sticky broadcast, so any receiver registered later for ACTION_BATTERY_CHANGED at once
        // gets a level of 80 out of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        PhoneProviders.install();
        phone = SignedInApp.home();
    }

    @After
    public void tearDown() {
        // If setUp fails before phone is assigned, this check keeps a NullPointerException from
        // hiding that failure.
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void backedUpMessagesAndCallsAreCountedWithTheirTime() throws Exception {
        // Dates are relative to now: both texts are an hour old (3600000 ms) and the call is half
        // an hour old (1800000 ms).
        long now = System.currentTimeMillis();
        // Two texts go in, so the count after the backup (2) differs from the count before it (0).
        for (String body : new String[] {"hello", "see you"}) {
            ContentValues sms = new ContentValues();
            sms.put("address", "5550199");
            sms.put("body", body);
            sms.put("date", now - 3600000L);
            sms.put("type", 1);
            app.getContentResolver().insert(Uri.parse("content://sms"), sms);
        }
        ContentValues call = new ContentValues();
        call.put("number", "5550142");
        call.put("date", now - 1800000L);
        call.put("duration", 61);
        call.put("type", 2);
        // Call type 2 is CallLog.Calls.OUTGOING_TYPE, and the duration is in seconds.
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        Activity home = phone.top();
        // home's tiles: 2131558427 messages, 2131558428 call logs

        // the messages tile: nothing backed up yet; its menu backs up now
        Activity messages = openTile(home, 2131558427);
        // Before any backup, the description shows the zero form of stats_messages, and the time
        // label is INVISIBLE, so it is hidden but keeps its space.
        assertEquals(messages.getString(R.string.stats_messages, 0), text(messages, R.id.backup_description));
        assertEquals(View.INVISIBLE, messages.findViewById(R.id.backup_time_label).getVisibility());
        shadowOf(messages).clickMenuItem(R.id.menu_sync_all_now);
        // Polls for up to 30000 ms. Each pass drains every recorded service start, because more
        // than one can queue up between passes.
        phone.until(() -> {
            // the platform starts the backup service the app asks for
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                // filterEquals ignores extras, so every SyncService start matches, whatever extras
                // it carries.
                if (new Intent(app, SyncService.class).filterEquals(service)) {
                    Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
                }
            }
            // With two texts and one call seeded, the messages screen is expected to show 2 here
            // and the call logs screen 1 later.
            return messages.getString(R.string.stats_messages, 2).equals(text(messages, R.id.backup_description));
        }, 30000);
        // the screen hears of the backup and shows its time
        long synced = app.getSharedPreferences(app.getString(R.string.application_label), Context.MODE_PRIVATE).getLong("message_last_sync_key", 0);
        // The expected text comes from the app's own Converter.formatDate, so the check does not
        // depend on the date pattern or locale.
        assertEquals(Converter.formatDate(new Date(synced)), text(messages, R.id.backup_time));
        assertEquals(View.VISIBLE, messages.findViewById(R.id.backup_time_label).getVisibility());
        // Closing the messages screen and pumping 2000 ms returns home to the top. Otherwise
        // openTile's wait for an ItemsBackupScreenActivity would pass at once on the old screen.
        messages.finish();
        phone.pump(2000);

        // home's call logs tile hands on the count and time it has
        Activity calls = openTile(home, 2131558428);
        assertEquals(calls.getString(R.string.call_logs, 1), text(calls, R.id.backup_description));
        assertEquals(Converter.formatDate(new Date(synced)), text(calls, R.id.backup_time));
    }

    /** The home tile's click area, as its tap does; the backup status screen it opens. */
    private Activity openTile(Activity home, int tile) throws Exception {
        // The click area is looked up inside the given tile's view, so the right tile is clicked
        // even though every tile's area has the same id.
        home.findViewById(tile).findViewById(R.id.snapshot_click_area).performClick();
        phone.until(() -> phone.top() instanceof ItemsBackupScreenActivity, 20000);
        return phone.top();
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * screen has no such view.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
