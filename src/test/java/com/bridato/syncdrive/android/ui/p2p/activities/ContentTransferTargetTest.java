/*
 * Runs the receiving side of the transfer against a server that the same app process starts. One
 * MobileContentTransfer, taken from the IP entry screen, both serves the source content and
 * connects to it as the client. setUp seeds the providers and a picture file. oldPhoneServes
 * extracts that content, serves it, and then empties the providers, so any row that reappears must
 * have come over the connection. The helpers stack screens through ActivityController and collect
 * started activities and services from the application shadow. They poll with 20-second deadlines
 * while idling the main looper, because the transfer runs on other threads.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.PhoneProviders;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.MobileContentTransfer;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mct.OldPhone;
import com.bridato.syncdrive.android.model.p2p.contenttransfer.mctService.MediaTransferService;
import com.bridato.syncdrive.android.ui.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The new phone: from the tools list it chooses to receive, then pairs with the old phone by its address, port and PIN, takes the categories
 * offered, and restores the contacts, a picture, an SMS and a call into its own providers and
 * downloads folder. Both phones run in this app; the old phone serves what it extracted. A message
 * restore the user stops resumes, through the notification, at the first message left.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTransferTargetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened, in order. The last one is the foreground screen; tearDown pauses it
     * and then destroys them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Started-activity intents already drained from the application shadow but not yet matched by
     * awaitStarted. Keeping them lets a later wait find an intent that arrived during an earlier
     * one.
     */
    private final List<Intent> started = new ArrayList<Intent>();
    /**
     * Set only by oldPhoneServes, from the entry screen's own instance. tearDown stops its server,
     * so every test must call oldPhoneServes.
     */
    private MobileContentTransfer transfer;
    /**
     * Random bytes from seed 5, so the restored copy can be compared with them byte for byte.
     */
    private byte[] picture;
    private File pictureFile;

    @Before
    public void setUp() throws Exception {
        PhoneProviders.install();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100123");
        // The broadcast is sticky, so code that registers for battery changes reads level 80 of
        // scale 100 at once rather than waiting for a new broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        // the old phone's content
        PhoneProviders.addContact("Ada", "Lovelace", "5550101");
        pictureFile = new File(app.getExternalFilesDir(null), "DCIM/beach.jpg");
        pictureFile.getParentFile().mkdirs();
        picture = new byte[70000];
        new java.util.Random(5).nextBytes(picture);
        Files.write(pictureFile.toPath(), picture);
        ContentValues row = new ContentValues();
        // The MediaStore row refers to the picture by its absolute path, and the first test
        // expects that same path recreated under the downloads folder.
        row.put(MediaStore.MediaColumns.DATA, pictureFile.getPath());
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, 1400000000L);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // Three inbox messages whose dates are one millisecond apart; both tests expect their
        // bodies back in this order.
        for (int i = 1; i <= 3; i++) {
            ContentValues sms = new ContentValues();
            sms.put(Telephony.Sms.ADDRESS, "5550199");
            sms.put(Telephony.Sms.BODY, "message " + i);
            sms.put(Telephony.Sms.DATE, 1400000000000L + i);
            sms.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
            app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sms);
        }
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5550142");
        call.put(CallLog.Calls.DATE, 1400000002000L);
        call.put(CallLog.Calls.DURATION, 61);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    @After
    public void tearDown() {
        // Only the last screen is still resumed, because open pauses and stops each earlier one
        // before starting the next. This throws if no screen was ever opened.
        screens.get(screens.size() - 1).pause().stop();
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        transfer.stopServer();
    }

    @Test
    public void newPhonePairsByAddressAndPinAndRestoresWhatTheOldPhoneOffers() throws Exception {
        Activity modes = ContentTransferSourceTest.modeScreenFromTools(screens);
        modes.findViewById(R.id.mct_next1).performClick();
        Activity receive = open(PredatorStartActivity.class, shadowOf(modes).getNextStartedActivity());
        receive.findViewById(R.id.mct_start).performClick();
        // the Wi-Fi options lead on to pairing as the receiving phone, where the user enters the address
        Intent options = awaitStarted(MctWiFiOptionsActivity.class.getName());
        // The Wi-Fi options screen is never opened. The test reads the intent it would continue
        // with from its next_as_intent extra and opens that intent directly.
        Intent next = options.getParcelableExtra("next_as_intent");
        assertEquals(ClientPairingActivity.class.getName(), next.getComponent().getClassName());
        Activity pairing = open(ClientPairingActivity.class, next);
        pairing.findViewById(R.id.mct_pairing_manual).performClick();
        Activity entry = open(ClientIpAndPortEntryActivity.class, awaitStarted(ClientIpAndPortEntryActivity.class.getName()));
        oldPhoneServes(((MctBaseActivity) entry).mobileContentTransfer);

        ((EditText) entry.findViewById(R.id.ip_address_field)).setText("127.0.0.1");
        ((EditText) entry.findViewById(R.id.port_field)).setText(String.valueOf(transfer.getServerPort()));
        entry.findViewById(R.id.button_connect).performClick();
        // Connecting makes the serving side start an activity with this action, whose pin extra
        // holds the PIN. The test copies that PIN into the client's field.
        Intent pinShown = awaitStarted("com.minonia.p2p.PinAction");
        assertNotNull("the old phone shows its PIN", pinShown);

        Activity pin = open(ClientPinEntryActivity.class, awaitStarted(ClientPinEntryActivity.class.getName()));
        EditText pinField = (EditText) pin.findViewById(R.id.edit_text_pin_entry);
        pinField.setText(pinShown.getStringExtra("pin"));
        // The PIN is submitted with the Enter key; no button is clicked.
        pinField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        startTransferOfAllCategories(awaitStarted(ClientContentTransferActivity.class.getName()));
        assertNotNull("transfer finished", awaitStarted(ClientContentTransferSummaryActivity.class.getName()));

        // Messages are restored asynchronously, so the test waits for all three rows before
        // checking any provider.
        await(smsCount(3));
        assertEquals(List.of("Ada Lovelace|5550101"), PhoneProviders.contactRows());
        assertEquals(List.of("message 1", "message 2", "message 3"), PhoneProviders.sms.strings("SELECT body FROM sms"));
        assertEquals(List.of("5550142|61"), PhoneProviders.calls.strings("SELECT number || '|' || duration FROM calls"));
        // Passing an absolute path as the child of File appends it under the parent, so the
        // picture is expected at downloads folder plus its original full path.
        File restored = new File(transfer.getDownloadsFolder(), pictureFile.getPath());
        assertTrue(restored.getPath(), restored.exists());
        assertArrayEquals(picture, Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void interruptedMessageRestoreResumesWhereItStopped() throws Exception {
        // This test skips the screens before IP entry and connects through the transfer object
        // directly.
        Activity entry = open(ClientIpAndPortEntryActivity.class, new Intent(app, ClientIpAndPortEntryActivity.class));
        oldPhoneServes(((MctBaseActivity) entry).mobileContentTransfer);
        transfer.connectToServer("127.0.0.1", transfer.getServerPort());
        assertTrue(transfer.retrieveContent(40000, 0, false));
        final CountDownLatch secondMessage = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        // The hook runs before each SMS insert. When exactly one message is already stored, it
        // signals that the second insert has begun and holds that insert until the stop is
        // confirmed. The held insert still completes afterwards, which leaves two rows and one
        // message remaining.
        PhoneProviders.sms.beforeInsert = new Runnable() {
            public void run() {
                if (PhoneProviders.sms.strings("SELECT _id FROM sms").size() == 1) {
                    secondMessage.countDown();
                    await(stopped);
                }
            }
        };
        startTransferOfAllCategories(new Intent(app, ClientContentTransferActivity.class));
        assertTrue(secondMessage.await(20, TimeUnit.SECONDS));

        // the user taps the progress notification and confirms the stop
        runService(savedIntent(22340));
        Activity cancel = open(CancelRestoreActivity.class, awaitStarted("com.minonia.p2p.CancelRestore"));
        cancel.findViewById(R.id.first_button).performClick();
        // Confirming makes the app start the service with do_cancel. Robolectric only records
        // started services, so the test runs that command itself.
        runService(startedService("do_cancel"));
        stopped.countDown();

        // the notification now offers to resume the one message left
        await(new Callable<Boolean>() {
            public Boolean call() {
                Intent intent = savedIntent(22340);
                return intent != null && "confirm_resume".equals(intent.getAction());
            }
        });
        assertEquals(2, PhoneProviders.sms.strings("SELECT _id FROM sms").size());
        // A service intent with this action must have been started, and resolveService returns
        // non-null only if the app declares a service that handles it.
        assertNotNull("the phone gets its networks back",
                app.getPackageManager().resolveService(startedService("com.minonia.android.p2p.CHANGE_NETWORKS_ACTION"), 0));
        runService(savedIntent(22340));
        Intent resumeIntent = awaitStarted("com.minonia.p2p.ResumeRestore");
        // Three messages were offered and two were stored, so remaining_count must be 1.
        assertEquals(1, resumeIntent.getIntExtra("remaining_count", -1));
        Activity resume = open(ResumeRestoreActivity.class, resumeIntent);
        resume.findViewById(R.id.first_button).performClick();
        runService(startedService("do_resume"));

        await(smsCount(3));
        assertEquals(List.of("message 1", "message 2", "message 3"), PhoneProviders.sms.strings("SELECT body FROM sms"));
    }

    /** The old phone extracts its content and serves it; the providers then are the new phone's. */
    private void oldPhoneServes(MobileContentTransfer mobileContentTransfer) {
        transfer = mobileContentTransfer;
        OldPhone.keepExportsApart(transfer, app);
        transfer.prepareSource();
        // startServer is given port 0, and the tests read the chosen port back through
        // getServerPort.
        transfer.startServer(0, 60000);
        transfer.loadContent(null, null, 0L, app.getString(R.string.mct_statscreen_account));
        // Clearing must come after loadContent: extraction first reads the seeded rows, and only
        // restored rows may exist afterwards.
        PhoneProviders.contacts.clear();
        PhoneProviders.sms.clear();
        PhoneProviders.calls.clear();
    }

    /**
     * Opens the categories screen and starts the transfer with the screen's preset selection. It
     * answers the one activity-for-result the screen may request with RESULT_OK, and returns once
     * the transferring screen is open.
     */
    private void startTransferOfAllCategories(Intent categoriesIntent) throws InterruptedException {
        Activity categories = open(ClientContentTransferActivity.class, categoriesIntent);
        categories.findViewById(R.id.mct_categories_start).performClick();
        if (shadowOf(categories).peekNextStartedActivityForResult() != null) {
            // the user lets this app take SMS for the transfer
            shadowOf(categories).receiveResult(shadowOf(categories).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, null);
        }
        open(ClientTransferringActivity.class, awaitStarted(ClientTransferringActivity.class.getName()));
    }

    /**
     * Returns null while no notification with this id is posted. Otherwise it returns the intent
     * wrapped in the notification's content PendingIntent, which is what a tap would send.
     */
    private Intent savedIntent(int notificationId) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(notificationId);
        return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Drains started services until one has the given action, or returns null after 20 seconds.
     * Intents with other actions are dropped and cannot be found by a later call.
     */
    private Intent startedService(String action) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static void runService(Intent intent) {
        // Each call builds a fresh service instance and delivers exactly one start command, with
        // flags 0 and start id 1.
        Robolectric.buildService(MediaTransferService.class, intent).create().startCommand(0, 1);
    }

    private static Callable<Boolean> smsCount(final int count) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return PhoneProviders.sms.strings("SELECT _id FROM sms").size() == count;
            }
        };
    }

    /**
     * Waits at most 20 seconds and returns silently on timeout. An interrupt restores the thread's
     * flag instead of throwing, which lets the Runnable hook call this method.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Activity open(Class<? extends Activity> type, Intent intent) {
        if (!screens.isEmpty()) {
            // Pausing and stopping the current top screen reproduces the lifecycle of a screen
            // being covered. setup then drives the new screen to resumed and visible.
            screens.get(screens.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The first screen opened since the last look whose class or action is the given name. */
    private Intent awaitStarted(String name) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper first lets posted work start its activities before they are
            // drained.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(intent);
            }
            // Recorded intents are scanned in start order, so the oldest match wins.
            for (Intent each : started) {
                if (name.equals(each.getAction())
                        || each.getComponent() != null && name.equals(each.getComponent().getClassName())) {
                    // The method returns right after removing the match, so the for-each never
                    // continues over the changed list.
                    started.remove(each);
                    return each;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Idles the main looper between checks so that main-thread callbacks of background work are
     * delivered. It gives up after 20 seconds even if the condition is still false.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
