/*
 * Seeds one text and one outgoing call in the phone's providers, opens the messages tile's backup
 * screen from home, and starts a backup from its menu. The test platform only records service
 * starts, so the polling loop starts each recorded SyncService intent itself until the message
 * store holds two entries for the signed-in user. The stored entries are strings checked by
 * substring: the call comes first, with its type, duration and number, then the text, with its
 * sender and body.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.CallLog;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.PhoneProviders;
import com.bridato.syncdrive.android.model.util.sync.SyncService;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 9, the backup that the restore reads from: from home, the phone's messages and calls reach the
 * message store when the user backs them up now.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesBackupJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until setUp's SignedInApp.home() returns, which tearDown checks.
     */
    private SignedInApp phone;

    @Before
    public void setUp() throws Exception {
        // the phone: charged, its providers
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        PhoneProviders.install();
        phone = SignedInApp.home();
    }

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void messagesAndCallsOfThePhoneAreBackedUpToTheMessageStore() throws Exception {
        long now = System.currentTimeMillis();
        ContentValues sms = new ContentValues();
        sms.put("address", "5550199");
        sms.put("body", "hello");
        // An hour old (3600000 ms); type 1 is an inbox message in the SMS provider.
        sms.put("date", now - 3600000L);
        sms.put("type", 1);
        app.getContentResolver().insert(Uri.parse("content://sms"), sms);
        ContentValues call = new ContentValues();
        call.put("number", "5550142");
        // Half an hour old (1800000 ms) and 61 seconds long; type 2 is
        // CallLog.Calls.OUTGOING_TYPE.
        call.put("date", now - 1800000L);
        call.put("duration", 61);
        call.put("type", 2);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);

        // home's messages tile (its snapshot view, id 2131558427) opens their backup screen; its menu backs up now
        phone.top().findViewById(2131558427).findViewById(R.id.snapshot_click_area).performClick();
        phone.until(() -> phone.top() instanceof ItemsBackupScreenActivity, 20000);
        shadowOf(phone.top()).clickMenuItem(R.id.menu_sync_all_now);
        // The signed-in user's id, read from the preferences file named after application_label;
        // the message store is looked up by it.
        String user = app.getSharedPreferences(app.getString(R.string.application_label), Context.MODE_PRIVATE).getString("UserID", "");
        phone.until(() -> {
            // the platform starts the backup service the app asks for
            Intent service;
            // Each pass drains every recorded start but runs only SyncService ones; all other
            // starts are dropped.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                if (new Intent(app, SyncService.class).filterEquals(service)) {
                    Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
                }
            }
            // Two entries are expected: one for the text and one for the call.
            return phone.messages.messages(user).size() == 2;
        }, 30000);
        List<String> stored = phone.messages.messages(user);
        // Each assertion's message is the stored entry, so a failure prints its text. The call is
        // expected first even though it is the newer item.
        assertTrue(stored.get(0), stored.get(0).contains("\"type\":\"call\"") && stored.get(0).contains("\"duration\":61")
                && stored.get(0).contains("5550142"));
        assertTrue(stored.get(1), stored.get(1).contains("\"sender\":\"5550199\"") && stored.get(1).contains("\"body\":\"hello\""));
    }
}
