/*
 * Runs SyncManagerImpl operations against an HTTP gateway on loopback inside the test. The gateway
 * records each request line and body, can hold its reply on a latch, and answers address-book URIs
 * with a gzipped, generated book and every other URI with a fixed account-properties document.
 * Each test first applies settings that point the WSG URL at the gateway, then starts an operation
 * and checks the request that was sent or the result that came back.
 */
package com.torsavio.android.sync.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torsavio.android.dsp.log.LogImpl;
import com.torsavio.android.sync.provider.ContactsCloud;
import com.torsavio.android.sync.provider.contacts.ContactsProvider;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.wsgModel.accountProperties.AccountProperties;
import com.torsavio.android.wsgModel.contactsCommonObjects.Contact;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An operation taken by the engine's binder, run on the event bus through the WSG service to a
 * gateway on loopback, and its answer handed back in the operation result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncManagerImplTest {

    private HttpServer gateway;
    /**
     * Holds "METHOD URI" for each request, in arrival order. bodies is filled in the same handler
     * step, so a body's index matches its request line.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final List<String> bodies = new CopyOnWriteArrayList<String>();
    /** When set, the gateway holds its answer until this is counted down. */
    private volatile CountDownLatch held;

    @Before
    public void setUp() throws Exception {
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Recorded before any hold, so a request is visible to the test even while its
                // answer waits.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                try {
                    if (held != null) {
                        held.await();
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait fails the exchange as an IOException, which
                    // HttpHandler.handle is allowed to throw.
                    throw new IOException(e);
                }
                String uri = exchange.getRequestURI().toString();
                // Any URI containing "/ab" gets the address book, with the deletions included only
                // when "changes=true" appears.
                byte[] body = (uri.contains("/ab") ? addressBook(uri.contains("changes=true"))
                        : "<get-account-properties-response userid=\"15550001\">"
                        + "<property name=\"alerts\"><attribute name=\"code\" value=\"2\"/></property>"
                        + "</get-account-properties-response>").getBytes(StandardCharsets.UTF_8);
                // Length 0 selects chunked encoding, needed for the address book because its
                // gzipped size is not known in advance. Other answers send their exact length.
                exchange.sendResponseHeaders(200, uri.contains("/ab") ? 0 : body.length);
                // the address book goes gzipped, as the gateway sends it
                OutputStream out = uri.contains("/ab") ? new GZIPOutputStream(exchange.getResponseBody())
                        : exchange.getResponseBody();
                out.write(body);
                // Closing the GZIPOutputStream writes the gzip trailer and closes the exchange
                // body.
                out.close();
            }
        });
        gateway.start();
    }

    @After
    public void tearDown() {
        gateway.stop(0);
    }

    private static OperationResult run(IOperation operation) throws Exception {
        operation.start();
        return operation.join();
    }

    @Test
    public void accountPropertiesComeBackFromTheGateway() throws Exception {
        SyncManagerImpl engine = new SyncManagerImpl(RuntimeEnvironment.getApplication());
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("accountName", "15550001");
        settings.put("wsg_connection_url", "http://127.0.0.1:" + gateway.getAddress().getPort());
        assertEquals(0, run(engine.doApplySettings(settings)).getCode());

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("accountName", "15550001");
        OperationResult result = run(engine.doGetAccountProperties(request));

        assertEquals(0, result.getCode());
        // The whole list is compared, so exactly one request must be sent: a GET naming the
        // account and the alerts type.
        assertEquals("[GET /wsg/public/nab/v1/15550001/account/properties?type=alerts]", requests.toString());
        AccountProperties properties = (AccountProperties) result.getExtras().get("account_properties");
        // The attribute code="2" in the gateway's answer should come back as alert level 2.
        assertEquals(2, properties.getAlert().getAlertLevel());
    }

    @Test
    public void everyThreadJoiningARunningOperationIsWoken() throws Exception {
        SyncManagerImpl engine = new SyncManagerImpl(RuntimeEnvironment.getApplication());
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("accountName", "15550001");
        settings.put("wsg_connection_url", "http://127.0.0.1:" + gateway.getAddress().getPort());
        assertEquals(0, run(engine.doApplySettings(settings)).getCode());

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("accountName", "15550001");
        // Set before the operation starts, so the gateway keeps it running until countDown.
        held = new CountDownLatch(1);
        final IOperation operation = engine.doGetAccountProperties(request);
        operation.start();
        Thread[] joiners = { new Thread(operation::join), new Thread(operation::join) };
        for (Thread joiner : joiners) {
            joiner.setDaemon(true);
            joiner.start();
        }
        for (Thread joiner : joiners) {
            // Thread.State.WAITING is only reached by untimed waits, so once it is reached both
            // threads are blocked inside join before the answer is released.
            while (joiner.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        held.countDown();

        // Each joiner gets up to ten seconds. One left alive means its join never woke after the
        // operation finished.
        for (Thread joiner : joiners) {
            joiner.join(10000);
            assertFalse(joiner.isAlive());
        }
    }

    @Test
    public void aProfileSuffixIsSentAsTheSuffixNotAsASecondLastName() throws Exception {
        SyncManagerImpl engine = new SyncManagerImpl(RuntimeEnvironment.getApplication());
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("accountName", "15550001");
        settings.put("wsg_connection_url", "http://127.0.0.1:" + gateway.getAddress().getPort());
        assertEquals(0, run(engine.doApplySettings(settings)).getCode());

        Contact profile = Contact.obtain(LogImpl.getInstance());
        profile.setGivenName("John");
        profile.setFamilyName("Smith");
        profile.setNameSuffix("Jr.");
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("accountName", "15550001");
        request.put("profilecontact", profile);
        run(engine.doModifyProfile(request));

        // Finds the body at the index of the profile PUT. If no such request was sent, indexOf
        // gives -1 and get throws.
        String body = bodies.get(requests.indexOf("PUT /wsg/public/nab/v1/15550001/profile"));
        assertTrue(body, body.contains("<f1:lastname>Smith</f1:lastname><f1:namesuffix>Jr.</f1:namesuffix>"));
    }

    @Test
    public void aFirstLoadOfTwoHundredDeletedCloudContactsStoresThemAll() throws Exception {
        // Registers the cloud contacts provider, so the engine's store goes to a real
        // ContactsProvider under that authority.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsCloud.AUTHORITY);
        SyncManagerImpl engine = new SyncManagerImpl(RuntimeEnvironment.getApplication());
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("accountName", "15550001");
        settings.put("wsg_connection_url", "http://127.0.0.1:" + gateway.getAddress().getPort());
        assertEquals(0, run(engine.doApplySettings(settings)).getCode());

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("accountName", "15550001");
        run(engine.doGetCloudContacts(request));

        Cursor stored = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsCloud.Contacts.CONTENT_URI,
                new String[] { "_id" }, "deleted=1", null, null);
        // All 200 deleted contacts from the changes feed must be stored with deleted=1, none
        // dropped.
        assertEquals(200, stored.getCount());
        stored.close();
    }

    /** An address book whose 200 contacts, a name and two numbers each, are deleted; its changes when asked. */
    private static String addressBook(boolean changes) {
        // The book lists no live items and 200 recycled ones.
        StringBuilder book = new StringBuilder("<ab-response-get><addrbook name=\"default\" itemcount=\"0\""
                + " recycleitemcount=\"200\"><created>2026-01-01T00:00:00.000Z</created><modified>2026-01-02T00:00:00.000Z</modified>");
        if (changes) {
            book.append("<changes itemcount=\"200\" serverdatetime=\"2026-01-02T00:00:00.000Z\"><dels itemcount=\"200\">");
            for (int i = 0; i < 200; i++) {
                // Contact i gets id "c" + i, a first name ending in i, and two numbers, MOBILE at
                // index 0 and HOME at index 1, for example c0 with 5550 and 7770.
                book.append("<contact id=\"c").append(i).append("\" version=\"1\"><firstname>Ann").append(i)
                        .append("</firstname><tel type=\"MOBILE\" indx=\"0\"><number>555").append(i)
                        .append("</number></tel><tel type=\"HOME\" indx=\"1\"><number>777").append(i)
                        .append("</number></tel></contact>");
            }
            book.append("</dels></changes>");
        }
        return book.append("</addrbook></ab-response-get>").toString();
    }
}
