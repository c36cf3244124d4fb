/*
 * Runs the sending side of a phone-to-phone content transfer. setUp seeds the device providers
 * with two contacts, two pictures, four texts and two calls. The test walks from the tools list to
 * the send screen and waits for extraction to finish. It then uses a p2p Client over loopback to
 * request a PIN, fail once with a wrong PIN, pair with the shown PIN, and fetch the item list, one
 * picture and the contact cards. Last, it reports a complete status and checks the end screen's
 * text. Every screen is opened through `open`, which records its controller in `screens` so
 * tearDown can close them in order.
 */
package com.bridato.syncdrive.android.ui.p2p.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.p2p.contenttransfer.PhoneProviders;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.SignedInApp;
import com.bridato.syncdrive.android.ui.gui.activities.ToolsActivity;
import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IAuthCallback;
import com.minonia.p2p.callbacks.IGeneratePinCallback;
import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.callbacks.IMessageCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.IInstanceIdentity;
import com.minonia.p2p.containers.InstanceIdentity;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Os;
import com.minonia.p2p.containers.Status;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The old phone: from the tools list's Content transfer row the user chooses to send, starts the transfer, and the app extracts its content
 * and serves it. Another phone on the network (here a bare p2p client over loopback) asks for a
 * PIN, pairs with the PIN this phone shows, and takes the item list, a picture and the contacts.
 * With several items of each kind the extraction reports its progress on the way. Once the other phone reports
 * the transfer complete, the last screen says so.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTransferSourceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in the order opened; only the last one is left resumed.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Callback outcomes from the client in arrival order, compared as a whole after pairing.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * After setUp these hold the last picture written, "beach.jpg", which is the item fetched
     * later.
     */
    private byte[] picture;
    private File pictureFile;

    @Before
    public void setUp() throws Exception {
        // Installed before any seeding so the inserts below reach these providers.
        PhoneProviders.install();
        // A sticky broadcast is handed to any later receiver for ACTION_BATTERY_CHANGED at once,
        // reporting 80 out of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        PhoneProviders.addContact("Ada", "Lovelace", "5550101");
        PhoneProviders.addContact("Alan", "Turing", "5550102");
        for (String name : new String[] { "hills.jpg", "beach.jpg" }) {
            pictureFile = new File(app.getExternalFilesDir(null), "DCIM/" + name);
            pictureFile.getParentFile().mkdirs();
            picture = new byte[70000];
            // Seeding by name length makes the bytes repeatable; both names are 9 characters long,
            // so both files hold the same 70000 bytes.
            new java.util.Random(name.length()).nextBytes(picture);
            Files.write(pictureFile.toPath(), picture);
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, pictureFile.getPath());
            row.put(MediaStore.MediaColumns.DATE_MODIFIED, 1400000000L);
            app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        // Four inbox texts with distinct dates; the offered item list must count 4 under
        // "messages.sync".
        for (int i = 1; i <= 4; i++) {
            ContentValues sms = new ContentValues();
            sms.put(Telephony.Sms.ADDRESS, "5550199");
            sms.put(Telephony.Sms.BODY, "message " + i);
            sms.put(Telephony.Sms.DATE, 1400000000000L + i);
            sms.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
            app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, sms);
        }
        // Two outgoing calls, numbers "5550141" and "5550142", counted as 2 under "calllogs.sync".
        for (int i = 1; i <= 2; i++) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, "555014" + i);
            call.put(CallLog.Calls.DATE, 1400000002000L + i);
            call.put(CallLog.Calls.DURATION, 61);
            call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        }
    }

    @After
    public void tearDown() {
        // Only the last screen is still resumed, since `open` paused and stopped the others, so it
        // alone needs pause and stop before every screen is destroyed.
        screens.get(screens.size() - 1).pause().stop();
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        // The second screen opened is the mode selection screen, cast to reach the
        // `mobileContentTransfer` whose server the test talked to; with one screen or none there
        // is nothing to stop.
        if (screens.size() > 1) {
            ((MctBaseActivity) screens.get(1).get()).mobileContentTransfer.stopServer();
        }
    }

    @Test
    public void sendingPhoneServesItsContentToThePhonePairedWithItsPin() throws Exception {
        Activity modes = modeScreenFromTools(screens);
        modes.findViewById(R.id.mct_next).performClick();
        // The mode screen's next button only records an intent under Robolectric, so the send
        // screen is built from it by hand.
        Activity send = open(MctSendActivity.class, shadowOf(modes).getNextStartedActivity());
        send.findViewById(R.id.mct_welcome_target_url_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // extraction runs in the background, reporting its progress, while the screen is busy
        // until it ends; the phone then asks for a Wi-Fi network to pair on
        long deadline = System.currentTimeMillis() + 20000;
        // Real time passes off the main looper so background extraction can run; the wait ends
        // once the progress handler has a message with code 1234 queued.
        while (!((MctAbstractStartupActivity) send).progressHandler.hasMessages(1234) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        Intent next = null;
        // Each pass idles the main looper and takes the next started intent, discarding any that
        // is not for WiFiOptionsActivity; both loops share one 20-second deadline.
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(send).getNextStartedActivity();
            if (next != null && !next.getComponent().getClassName().endsWith("WiFiOptionsActivity")) {
                next = null;
            }
            Thread.sleep(20);
        }
        assertNotNull("content extracted", next);

        // the address for a manual entry on the other phone
        Activity display = open(ServerIpAndPortDisplayActivity.class, new Intent(app, ServerIpAndPortDisplayActivity.class));
        // The port shown for manual entry is the one the loopback client connects to.
        final int port = Integer.parseInt(((TextView) display.findViewById(R.id.mct_diagnostics_port)).getText().toString());
        assertTrue(port > 0);

        Client other = new Client(configuration(), logging());
        other.setPeer(new IPeer() {
            public String getAddress() { return "127.0.0.1"; }
            public int getPort() { return port; }
        });
        // Every client call here takes a 5000 ms timeout and reports only through callbacks that
        // append to `events`.
        other.generatePin(5000, "", new IGeneratePinCallback() {
            public void onPinGenerated() { events.add("pin requested"); }
            public void onUnauthorized() { events.add("unauthorized"); }
            public void onError(P2PException e) { events.add("error"); }
        });
        // The app answers the PIN request by starting its PIN screen through an intent with this
        // action.
        Intent pinIntent = waitForStartedActivity("com.minonia.p2p.PinAction");
        Activity pinScreen = open(ContentTransferServerPinActivity.class, pinIntent);
        String pin = ((TextView) pinScreen.findViewById(R.id.mct_pin_text)).getText().toString();
        assertEquals(4, pin.length());

        IAuthCallback auth = new IAuthCallback() {
            public void onAuthenticated() { events.add("paired"); }
            public void onAuthFailed() { events.add("refused"); }
            public void onUnauthorized() { events.add("unauthorized"); }
            public void onError(P2PException e) { events.add("error"); }
        };
        // A PIN certain to be wrong: "0001" if the real one is "0000", otherwise "0000"; it must
        // yield "refused" before the real PIN yields "paired".
        other.authenticate(5000, pin.equals("0000") ? "0001" : "0000", auth);
        other.authenticate(5000, pin, auth);

        final ItemCollection[] offered = new ItemCollection[1];
        other.getItems(5000, 0, false, new IItemCollectionCallback() {
            public void onItemCollectionReceived(ItemCollection c) { offered[0] = c; }
            // A completion with no collection is logged as "not ready", which would break the
            // events check below.
            public void onItemCollectionComplete() { events.add("not ready"); }
            public void onUnauthorized() { events.add("unauthorized"); }
            public void onError(P2PException e) { events.add("error"); }
        });
        // This exact list relies on each call's callback having run before the call returns.
        assertEquals(List.of("pin requested", "refused", "paired"), events);
        Intent transfer = waitForStartedActivity("com.minonia.p2p.ServerTransferInProgress");
        assertNotNull(transfer);
        assertEquals(Integer.valueOf(2), offered[0].getCounts().get("contacts.sync"));
        assertEquals(Integer.valueOf(4), offered[0].getCounts().get("messages.sync"));
        assertEquals(Integer.valueOf(2), offered[0].getCounts().get("calllogs.sync"));
        assertEquals(2, offered[0].getCategoryItems("photos.sync").size());
        Item item = null;
        // Keeps the photo whose path matches the last written file; if none matches, `item` stays
        // null and the next line fails.
        for (Item photo : offered[0].getCategoryItems("photos.sync").values()) {
            item = pictureFile.getPath().equals(photo.getPath()) ? photo : item;
        }
        assertEquals(pictureFile.getPath(), item.getPath());
        assertEquals(picture.length, item.getSize());

        final byte[][] received = new byte[2][];
        other.getItem(item, 5000, new IGetItemCallback() {
            // `read` gives null on a stream error, which makes the byte comparison fail rather
            // than throw here.
            public void onItemReceived(InputStream stream) { received[0] = read(stream); }
            public void onUnauthorized() { events.add("unauthorized"); }
            public void onError(P2PException e) { events.add("error"); }
        });
        other.getContactsCards(5000, new IGetContactsCardsCallback() {
            public void onCardsReceived(InputStream stream) { received[1] = read(stream); }
            public void onUnauthorized() { events.add("unauthorized"); }
            public void onError(P2PException e) { events.add("error"); }
        });
        assertArrayEquals(picture, received[0]);
        String cards = new String(received[1], StandardCharsets.UTF_8);
        assertTrue(cards, cards.contains("FN:Ada Lovelace") && cards.contains("5550101"));

        // the other phone reports the transfer complete: the last screen reads it done, above its button
        Activity progress = open(ContentTransferServerTransferActivity.class, transfer);
        other.setGlobalStatus(new Status("complete", null, "", 0), 5000, new IMessageCallback() {
            public void onMessageSent() { events.add("complete sent"); }
            public void onUnauthorized() { events.add("unauthorized"); }
            public void onError(P2PException e) { events.add("error"); }
        });
        Intent end = null;
        deadline = System.currentTimeMillis() + 10000;
        // Sleep comes before idling so the status sent over the network can reach the app before
        // the main looper runs.
        while (end == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            end = shadowOf(progress).getNextStartedActivity();
        }
        Activity done = open(ContentTransferServerEnd.class, end);
        // `SignedInApp.text` gathers the texts under the title's parent, one per line, so the
        // title, message and button label are all checked.
        assertEquals("Transfer complete\nYour content was sent to your new phone.\nDone\n",
                SignedInApp.text((View) done.findViewById(R.id.done_title).getParent()));
    }

    /**
     * Same as the static `open`, using this test's list of screens.
     */
    private Activity open(Class<? extends Activity> type, Intent intent) {
        return open(screens, type, intent);
    }

    /** The tools list, as the menu opens it, and its Content transfer row. */
    static Activity modeScreenFromTools(List<ActivityController<?>> screens) {
        // Started directly, as the menu would start it, then row 1 of its list is checked and
        // clicked.
        Activity tools = open(screens, ToolsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ToolsActivity.class));
        ListView rows = tools.findViewById(R.id.tools_main_list);
        assertEquals("Content transfer", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.label_035b)).getText().toString());
        // The click carries position 1 and id 1; the intent it records is opened as the mode
        // selection screen.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        return open(screens, ModeSelectionActivity.class, shadowOf(tools).getNextStartedActivity());
    }

    /**
     * Pauses and stops the current top screen, builds the new one with `setup` so it reaches the
     * resumed state, and appends its controller. This keeps `screens` in opening order with only
     * the newest resumed, which tearDown depends on.
     */
    static Activity open(List<ActivityController<?>> screens, Class<? extends Activity> type, Intent intent) {
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Drains every intent started on the application, discarding ones with another action, until
     * one matches or 10 seconds pass; it then returns null. Discarded intents cannot be read
     * again.
     */
    private Intent waitForStartedActivity(String action) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Reads the whole stream into memory; any exception gives null.
     */
    private static byte[] read(InputStream stream) {
        try {
            return IOUtils.toByteArray(stream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Settings for the loopback client: an Android identity named "OtherPhone", plain PINs rather
     * than MD5, unencrypted media and a 131072-byte buffer (128 KiB).
     */
    private static IConfiguration configuration() {
        return new IConfiguration() {
            public IInstanceIdentity getInstanceIdentity() { return new InstanceIdentity(Os.android, "OtherPhone", "1"); }
            public String getVersion() { return "1.0"; }
            public HashMap<String, String> getExtraHeaders() { return null; }
            public boolean isEnabled() { return true; }
            public boolean isPinMd5Enabled() { return false; }
            public boolean isMediaEncrypted() { return false; }
            public int getBufferSize() { return 131072; }
        };
    }

    /**
     * Drops every log call, so client failures show only through the callbacks in `events`.
     */
    private static ILogging logging() {
        return new ILogging() {
            public void logException(Exception ex) { }
            public void logMessage(String message) { }
            public void logError(String message, Exception ex) { }
            public void logWarning(String message) { }
        };
    }
}
