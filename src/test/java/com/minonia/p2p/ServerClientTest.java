/*
 * Runs the Server and a Client in one JVM and has them talk over loopback. The server gets its
 * data from a dynamic proxy, and that proxy reads mutable test fields, so a test can change what
 * the server hands out between two client calls. Each test records the callbacks it sees in
 * events, in order, and asserts on that list right after the client calls return. Several tests
 * skip the Client and send raw HTTP requests to the server's port, to check status codes, header
 * parsing and byte ranges.
 */
package com.minonia.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minonia.p2p.callbacks.IAuthCallback;
import com.minonia.p2p.callbacks.IGeneratePinCallback;
import com.minonia.p2p.callbacks.IGetItemCallback;
import com.minonia.p2p.callbacks.IItemCollectionCallback;
import com.minonia.p2p.callbacks.IServerCallback;
import com.minonia.p2p.common.IConfiguration;
import com.minonia.p2p.common.ILogging;
import com.minonia.p2p.common.IPeer;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.Call;
import com.minonia.p2p.containers.IInstanceIdentity;
import com.minonia.p2p.containers.InstanceIdentity;
import com.minonia.p2p.containers.Item;
import com.minonia.p2p.containers.ItemCollection;
import com.minonia.p2p.containers.Os;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The old phone's Server and the new phone's Client talking over loopback. */
public class ServerClientTest {

    /**
     * Holds callback names in the order they fire. The assertions read it right after the client
     * calls, so they rely on every callback having run by the time its call returns.
     */
    final List<String> events = new ArrayList<String>();
    /**
     * Served through getItemCollection and getItem. It stays null until a test assigns it, which
     * is how the first getItems call in the transfer test gets its "not ready" answer.
     */
    ItemCollection collection;
    Call[] calls;
    InputStream attachments;
    Server server;
    Client client;

    /**
     * Runs before each test, so every test gets a fresh server on a new port and a client pointed
     * at it.
     */
    @Before
    public void startServer() throws Exception {
        // answers the calls the handlers make; generatePin takes its PIN from getErrorMessage
        IServerCallback callback = (IServerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IServerCallback.class }, (proxy, method, args) -> {
                    // Dispatches on the method name alone. Any method not listed answers null, so
                    // the server's notification-style callbacks do nothing here.
                    switch (method.getName()) {
                        // The PIN the server hands out comes from this value. That is why the
                        // pairing test expects "4321" to succeed and "1234" to fail.
                        case "getErrorMessage": return "4321";
                        case "getItemCollection": return collection;
                        case "getCalls": return calls;
                        case "getAttachmentStream": return attachments;
                        // Looks the requested id up in whatever collection is current when the
                        // request arrives.
                        case "getItem": return collection.findItem((String) args[0]);
                        default: return null;
                    }
                });
        server = new Server(configuration(), logging());
        // Port 0 lets the operating system choose a free port. getPort then reports the port that
        // was actually bound.
        server.start(0, callback);
        client = new Client(configuration(), logging());
        // The port is read from the server on each call, so the peer always matches the running
        // server.
        client.setPeer(new IPeer() {
            public String getAddress() { return "127.0.0.1"; }
            public int getPort() { return server.getPort(); }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pairsOnlyWithThePinTheServerGenerated() {
        IAuthCallback auth = new IAuthCallback() {
            public void onAuthenticated() { events.add("authenticated"); }
            public void onAuthFailed() { events.add("failed"); }
            public void onUnauthorized() { events.add("unauthorized"); }
            public void onError(P2PException e) { events.add("error"); }
        };
        client.generatePin(5000, "127.0.0.1", new IGeneratePinCallback() {
            public void onPinGenerated() { events.add("pin"); }
            public void onUnauthorized() { events.add("unauthorized"); }
            public void onError(P2PException e) { events.add("error"); }
        });
        client.authenticate(5000, "1234", auth);
        client.authenticate(5000, "4321", auth);
        assertEquals(List.of("pin", "failed", "authenticated"), events);
    }

    @Test
    public void transfersCollectionAndItemOverEncryptedLink() throws Exception {
        // Seed 7 makes the content the same on every run. Its 300000 bytes are more than twice the
        // 131072 buffer size in configuration().
        byte[] content = new byte[300000];
        new Random(7).nextBytes(content);
        File file = File.createTempFile("item", ".jpg");
        // Removes the temporary file when the JVM exits, even if an assertion fails first.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // Both ends get the same key, so the encrypted link can be read on the other side.
        server.setEncryptionKey("4321000000000000");
        client.setEncryptionKey("4321000000000000");
        // A one-element array lets the anonymous callback hand its result back to the test method.
        final ItemCollection[] received = new ItemCollection[1];
        IItemCollectionCallback collectionCallback = new IItemCollectionCallback() {
            public void onItemCollectionReceived(ItemCollection c) { received[0] = c; events.add("collection"); }
            public void onItemCollectionComplete() { events.add("not ready"); }
            public void onUnauthorized() { events.add("unauthorized"); }
            public void onError(P2PException e) { events.add("error"); }
        };

        // Sent while collection is still null, so the server has nothing to offer and the callback
        // should report "not ready".
        client.getItems(5000, 0, false, collectionCallback);
        collection = new ItemCollection();
        // The date has a milliseconds part of 123, so the equality check below also shows that
        // milliseconds survive the round trip.
        Date modified = new Date(1400000000123L);
        // Registers item "7" under the "photos.sync" key. Its size is taken from the bytes
        // actually written.
        collection.addItem(new Item("7", file.getPath(), "image/jpeg", "pending", content.length, modified), "photos.sync");
        collection.setCount("contacts.sync", 12);
        collection.getAdditional().getProperties().put("contacts.sync.nonTransferrable", "3");
        client.getItems(5000, 0, false, collectionCallback);

        assertEquals(List.of("not ready", "collection"), events);
        Item item = received[0].findItem("7");
        assertEquals(file.getPath(), item.getPath());
        assertEquals(content.length, item.getSize());
        assertEquals(modified, item.getDate());
        assertEquals(Integer.valueOf(12), received[0].getCounts().get("contacts.sync"));
        assertEquals("3", received[0].getAdditional().getProperties().get("contacts.sync.nonTransferrable"));

        final byte[][] downloaded = new byte[1][];
        client.getItem(item, 5000, new IGetItemCallback() {
            public void onItemReceived(InputStream stream) {
                try {
                    downloaded[0] = IOUtils.toByteArray(stream);
                } catch (Exception e) {
                    events.add("read failed");
                }
            }
            public void onUnauthorized() { events.add("unauthorized"); }
            public void onError(P2PException e) { events.add("error"); }
        });
        // Compares every byte the server streamed back with the random content that was written to
        // the file.
        assertArrayEquals(content, downloaded[0]);
    }

    @Test
    public void answersUnknownRoutesBadRangesAndBadLimitsWithClientErrors() throws Exception {
        // An unknown path should give 400. A range whose start (9) lies after its end (3) should
        // give 416.
        assertEquals(400, status("/nothing", null));
        assertEquals(416, status("/getmessages", "bytes=9-3"));
        assertEquals(400, status("/getItemContentChunked?id=7", null));
        // Assigned first, so the only bad part of the next request is the limit that is not a
        // number.
        collection = new ItemCollection();
        assertEquals(400, status("/getitems?refresh=false&limit=ten", null));
    }

    @Test
    public void sendsTheCallsOfTheLastAgeInDaysOnly() throws Exception {
        // 86,400,000 ms. It is a long because 40 * day is 3,456,000,000, which is more than
        // Integer.MAX_VALUE and would overflow as an int.
        long day = 24L * 60 * 60 * 1000;
        // One call is a day old and the other 40 days old. With ageindays set to 30, only the
        // first one's number should appear in the body.
        calls = new Call[] {
                new Call(Call.Type.incoming, "5550100", new Date(System.currentTimeMillis() - day), 30),
                new Call(Call.Type.missed, "5550199", new Date(System.currentTimeMillis() - 40 * day), 0) };
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/getCalls").openConnection();
        con.setRequestProperty("ageindays", "30");
        String body = IOUtils.toString(con.getInputStream(), "UTF-8");
        con.disconnect();
        assertTrue(body, body.contains("5550100"));
        assertFalse(body, body.contains("5550199"));
        con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/getCalls").openConnection();
        // A non-numeric age must be refused with 400 instead of being read as some default.
        con.setRequestProperty("ageindays", "thirty");
        assertEquals(400, con.getResponseCode());
        con.disconnect();
    }

    @Test
    public void sendsOnlyTheRequestedRangeOfTheMessages() throws Exception {
        // Ten ASCII bytes, 0 to 9. The range bytes=2-5 includes both ends, so the expected answer
        // is the four bytes "2345".
        attachments = new ByteArrayInputStream("0123456789".getBytes("UTF-8"));
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/getmessages").openConnection();
        con.setRequestProperty("message-type", "mms");
        con.setRequestProperty("content-range", "bytes=2-5");
        assertEquals("2345", IOUtils.toString(con.getInputStream(), "UTF-8"));
        con.disconnect();
    }

    /**
     * getResponseCode returns 4xx codes without throwing, which is why this helper suits the error
     * tests. Every request carries message-type sms, and a content-range header is sent only when
     * one is given.
     */
    private int status(String path, String range) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        con.setRequestProperty("message-type", "sms");
        if (range != null) {
            con.setRequestProperty("content-range", range);
        }
        int code = con.getResponseCode();
        con.disconnect();
        return code;
    }

    /**
     * Builds a new configuration each time it is called. The server and the client get identical
     * settings, including PIN MD5, media encryption and a buffer size of 131072 bytes.
     */
    private static IConfiguration configuration() {
        return new IConfiguration() {
            public IInstanceIdentity getInstanceIdentity() { return new InstanceIdentity(Os.android, "P2PTest", "1"); }
            public String getVersion() { return "1.0"; }
            public HashMap<String, String> getExtraHeaders() { return null; }
            public boolean isEnabled() { return true; }
            public boolean isPinMd5Enabled() { return true; }
            public boolean isMediaEncrypted() { return true; }
            public int getBufferSize() { return 131072; }
        };
    }

    /**
     * Drops every log call so the tests produce no log output.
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
