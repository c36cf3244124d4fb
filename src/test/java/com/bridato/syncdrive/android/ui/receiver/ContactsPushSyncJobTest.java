/*
 * Exercises contacts backup in the running app held by SignedInApp. The settings dialog turns
 * backup on; then the test fires the repeating alarm itself, and later a directed-SMS broadcast.
 * After each trigger it keeps running the services the app started, until a sync has reached the
 * SyncML side and notification 4 is posted. The static helpers act on the shared application's
 * providers and on whichever activity is on top, and are left public or package-level for other
 * tests.
 */
package com.bridato.syncdrive.android.ui.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.bridato.syncdrive.android.model.nab.NabCloud;
import com.bridato.syncdrive.android.model.util.AlarmReceiver;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.fragments.SlidingMenuFragment;
import com.bridato.syncdrive.android.ui.nab.NabSettingsActivity;
import com.bridato.syncdrive.android.ui.nab.model.DataClass;
import com.bridato.syncdrive.android.ui.nab.model.SettingsRow;
import com.torsavio.android.sync.provider.Settings$SettingsTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 18, scheduled and pushed sync, from home: with contacts backup turned on in the settings that
 * home's menu opens, the periodic backup alarm the app set (at the interval setting's period) fires
 * and its sync reaches the SyncML server; then the push SMS the cloud sends reaches the engine, whose
 * sync request goes through the app's receiver to SyncManagerService, and the contact added in the
 * cloud lands on the phone. Each sync counts as succeeded: the backup's notification tells of it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsPushSyncJobTest {

    /**
     * Set by the test; tearDown stops it only if it was created.
     */
    private SignedInApp app;

    @After
    public void tearDown() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void theScheduledAndThePushedSyncReachTheCloud() throws Exception {
        app = SignedInApp.home();
        contactsBackup(app, true);
        addPhoneContact("Ann", "Archer");

        ShadowAlarmManager.ScheduledAlarm backup = backupAlarm();
        // The expected period is the stored interval in seconds, or 3600 when that value is not
        // positive, converted to milliseconds. For example, an interval of 900 expects 900000.
        int interval = Settings$SettingsTable.getIntSetting(RuntimeEnvironment.getApplication().getContentResolver(),
                "sync.interval.seconds");
        assertEquals((interval > 0 ? interval : 3600) * 1000L, backup.interval);
        // Counting received syncs beforehand lets the wait tell the new sync apart from earlier
        // ones.
        int before = app.nab.syncMl.received().size();
        // Sending the alarm's PendingIntent does what the alarm would do when it fires.
        backup.operation.send();
        app.until(() -> {
            // Started services are only recorded, so each poll runs them. The wait ends once a new
            // sync has arrived and notification 4 is posted.
            app.nab.runStartedServices();
            return app.nab.syncMl.received().size() > before && backedUp() != null;
        }, 60000);
        // the user dismisses the notification of that backup
        notifications().cancel(4);

        // This vCard, added for the user on the cloud side, is what the pushed sync must bring to
        // the phone.
        app.nab.syncMl.add(NabCloud.USER, "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Cloud;Carl\r\nTEL;CELL:5557777\r\nEND:VCARD\r\n");
        // An ordered broadcast with no receiver permission, carrying the push text in its
        // parameters extra.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("sncr.intent.action.DIRECTED_SMS_RECEIVED")
                .putExtra("parameters", "//F1 sync contacts"), null);
        // the pushed sync counts as succeeded: its statistics refresh tells of the backup again
        app.until(() -> {
            app.nab.runStartedServices();
            return phoneHas("Carl") && backedUp() != null;
        }, 60000);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification a contacts backup that succeeded shows once its statistics are refreshed. */
    private static Notification backedUp() {
        return shadowOf(notifications()).getNotification(4);
    }

    /** The repeating alarm the app set for its backup receiver. */
    public static ShadowAlarmManager.ScheduledAlarm backupAlarm() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Alarms are matched by the component of their saved intent. The first alarm aimed at
        // AlarmReceiver is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && AlarmReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no backup alarm");
    }

    /** Home's menu opens the settings, whose data classes dialog turns contacts backup on or off. */
    public static NabSettingsActivity contactsBackup(SignedInApp app, boolean on) throws Exception {
        // Settings are opened only if they are not already on top, so repeated calls reuse the
        // same screen.
        if (!(app.top() instanceof NabSettingsActivity)) {
            openMenuItem(app, 2131296347);
            app.until(() -> app.top() instanceof NabSettingsActivity, 30000);
        }
        NabSettingsActivity settings = (NabSettingsActivity) app.top();
        ListView rows = settings.getSettingsFragment().getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows are matched by their visible title, and every matching row is clicked.
            if ("Data classes…".equals(((SettingsRow) rows.getAdapter().getItem(i)).title)) {
                rows.performItemClick(null, i, i);
            }
        }
        ListView classes = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // populateItems makes the dialog's list create its child views, so getChildCount counts
        // its items.
        shadowOf(classes).populateItems();
        for (int i = 0; i < classes.getChildCount(); i++) {
            DataClass dataClass = (DataClass) classes.getItemAtPosition(i);
            // Only a contacts class whose selection differs from the wanted state is tapped, so
            // calling this with the current state changes nothing.
            if ("contacts.sync".equals(dataClass.type) && dataClass.selected != on) {
                shadowOf(classes).performItemClick(i);
            }
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        app.pump(500);
        return settings;
    }

    /** Taps the row of home's sliding menu with this item id. */
    static void openMenuItem(SignedInApp app, long itemId) throws Exception {
        // Expects the top activity to be a FragmentActivity that holds the sliding menu in
        // menu_frame.
        SlidingMenuFragment menu = (SlidingMenuFragment) ((FragmentActivity) app.top()).getSupportFragmentManager()
                .findFragmentById(R.id.menu_frame);
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by adapter item id rather than position, and the click passes that
            // id as well.
            if (list.getAdapter().getItemId(i) == itemId) {
                list.performItemClick(null, i, itemId);
                app.pump(300);
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    /** A contact saved on the phone, as its contacts app saves one outside any account. */
    public static void addPhoneContact(String given, String family) {
        ContentResolver phone = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues contact = new ContentValues();
        contact.putNull(RawContacts.ACCOUNT_NAME);
        Uri raw = phone.insert(RawContacts.CONTENT_URI, contact);
        ContentValues name = new ContentValues();
        // The name row is linked to the raw contact by the id parsed from the uri that insert
        // returned.
        name.put(Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        name.put(StructuredName.DISPLAY_NAME, given + " " + family);
        phone.insert(Data.CONTENT_URI, name);
    }

    public static boolean phoneHas(String givenName) {
        // For StructuredName rows DATA2 is the given-name column, so only the given name is
        // compared.
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.DATA2 }, Data.MIMETYPE + "=?", new String[] { StructuredName.CONTENT_ITEM_TYPE },
                null);
        try {
            while (rows.moveToNext()) {
                if (givenName.equals(rows.getString(0))) {
                    return true;
                }
            }
            return false;
        } finally {
            // The finally block closes the cursor even when the loop returns early.
            rows.close();
        }
    }
}
