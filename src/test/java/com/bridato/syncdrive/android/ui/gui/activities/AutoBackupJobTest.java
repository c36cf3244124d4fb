/*
 * Checks the automatic messages backup end to end under Robolectric. setUp readies the phone,
 * installs SMS, call-log and empty MMS providers, then signs in to home. The test inserts one
 * inbox SMS, fires the app's AlarmReceiver alarm by hand, and runs each SyncService start the app
 * requests until app.messages holds a message for the account's lcid. It then opens home's
 * messages tile and checks that it shows a backed-up count of 1. openTile and tiles find home's
 * tiles by walking the view tree.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.PhoneProviders;
import com.bridato.syncdrive.android.model.util.AlarmReceiver;
import com.bridato.syncdrive.android.model.util.sync.SyncService;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Job 10: signed in, a new message on the phone is backed up when the app's backup alarm comes (its alarm receiver,
 * sync utilities and sync service, on Wi-Fi) to the message store; home's messages tile then shows the backed-up count.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupJobTest {

    /** The phone's MMS store, with no MMS in it. */
    public static class NoMms extends ContentProvider {
        /**
         * Always succeeds; the provider keeps no state.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns an empty cursor with the requested columns, or only _id when none are named, so
         * readers get valid column names and no rows.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
        }

        /**
         * Writes are ignored: insert gives no row URI, and update and delete report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public String getType(Uri uri) {
            return null;
        }
    }

    private SignedInApp app;

    @Before
    public void setUp() throws Exception {
        // The shared phone preparation from ShareToUploadJobTest runs before the providers are
        // installed.
        ShareToUploadJobTest.phoneReadyForTransfers();
        // The sms and call_log providers are kept in PhoneProviders' static fields; the MMS one is
        // only registered, since it holds nothing.
        PhoneProviders.sms = Robolectric.setupContentProvider(PhoneProviders.Sms.class, "sms");
        PhoneProviders.calls = Robolectric.setupContentProvider(PhoneProviders.Calls.class, "call_log");
        Robolectric.setupContentProvider(NoMms.class, "mms");
        // signed in from the launcher, on home
        app = SignedInApp.home();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void newMessageIsBackedUpByTheAlarmAndCounted() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        // The lcid the gateway holds for the account; the message store's backups are looked up
        // under it.
        String lcid = app.nab.wsg.user(NabCloud.USER).lcid;
        ContentValues sms = new ContentValues();
        sms.put("address", "5550199");
        sms.put("body", "See you at eight");
        sms.put("date", System.currentTimeMillis());
        // Inbox type, read flag, thread 1 and the current time make it an ordinary received
        // message.
        sms.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
        sms.put("thread_id", 1);
        sms.put("read", 1);
        // Telephony.Sms.CONTENT_URI resolves to the sms authority, so the insert lands in the
        // provider set up above.
        phone.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sms);

        // the backup alarm the app set comes; the phone runs the service the app starts
        boolean fired = false;
        // Every scheduled alarm whose PendingIntent saved an intent for AlarmReceiver is sent;
        // alarms without an operation or component are skipped.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) phone.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null
                    && AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                // Delivers the saved intent to AlarmReceiver the way the alarm manager would when
                // the alarm comes.
                alarm.operation.send();
                fired = true;
            }
        }
        // Fails when the app scheduled no AlarmReceiver alarm, so a missing schedule is not
        // mistaken for a missing backup.
        assertTrue("the app set its backup alarm", fired);
        // Each poll drains the services started so far and runs each SyncService start by hand,
        // since Robolectric only records them; other services are dropped. The wait ends once the
        // store holds a message for lcid, within 60000 ms.
        app.until(() -> {
            for (Intent started; (started = shadowOf(phone).getNextStartedService()) != null; ) {
                if (started.getComponent() != null && SyncService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
                }
            }
            return !app.messages.messages(lcid).isEmpty();
        }, 60000);
        // The first stored message is JSON whose body field is the inserted text.
        assertTrue(app.messages.messages(lcid).get(0).contains("\"body\":\"See you at eight\""));

        // home's messages tile
        app.pump(2000);
        // True only when the tap opened ItemsBackupScreenActivity with adapter_type MESSAGES.
        assertTrue(openTile("Messages and call logs", "MESSAGES"));
        TextView count = app.top().findViewById(R.id.backup_description);
        // The expected text is the app's own stats_messages string formatted with 1, so the check
        // does not depend on its wording.
        assertEquals(app.top().getString(R.string.stats_messages, 1), count.getText().toString());
    }

    /** Taps the home tile whose title is shown and whose intent names the type; true when it opened. */
    private boolean openTile(String title, String type) throws Exception {
        // tiles collects every shown SnapshotView in the top window; each one with the wanted
        // title is tried in turn.
        for (SnapshotView tile : tiles(app.top().getWindow().getDecorView(), new ArrayList<SnapshotView>())) {
            TextView shown = tile.findViewById(R.id.snapshot_title);
            // contentEquals compares the wanted title with whatever CharSequence the view shows.
            if (shown != null && title.contentEquals(shown.getText())) {
                tile.findViewById(R.id.snapshot_click_area).performClick();
                app.pump(1000);
                // Both the screen class and its adapter_type extra must match, since another tile
                // can open the same screen for another type.
                if (app.top() instanceof ItemsBackupScreenActivity && type.equals(app.top().getIntent().getStringExtra("adapter_type"))) {
                    return true;
                }
                // A screen other than home is finished before the next tile is tried.
                if (!(app.top() instanceof MainMenuActivity)) {
                    app.top().finish();
                }
            }
        }
        return false;
    }

    /**
     * Depth-first over the view tree: a shown SnapshotView is added and not searched inside. A
     * hidden SnapshotView is not added, and if it is a ViewGroup its children are searched like
     * any others. The list passed in is returned filled.
     */
    private static List<SnapshotView> tiles(View view, List<SnapshotView> found) {
        if (view instanceof SnapshotView && view.isShown()) {
            found.add((SnapshotView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tiles(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
