/*
 * Runs a full contacts sync through SyncManagerImpl against an HTTP server inside the test. That
 * server decodes each WBXML SyncML request, records it, and encodes the reply that answer builds.
 * The device contacts come from DeviceContacts, an in-memory SQLite content provider registered
 * under the contacts authority, so every write the engine makes can be read back. The test applies
 * settings, synchronizes, reads the stored data rows, finds the engine's Map in the recorded
 * requests, and then checks the last sync status and a rollback request.
 */
package com.torsavio.android.contactSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torsavio.android.sync.rpc.IOperation;
import com.torsavio.android.sync.rpc.OperationResult;
import com.torsavio.android.sync.service.impl.SyncManagerImpl;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLProtocolCodecSelector;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A contacts sync through the engine's binder: SyncML over WBXML with a server on loopback that
 * sends one new contact, which lands in the device's contacts provider in the columns the
 * contacts mapping names, and whose local id goes back to the server in the Map; the last sync
 * status then counts it among the synced contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsSyncTest {

    /**
     * The same content type selects the codec and is sent back as the response header.
     */
    private static final String WBXML = "application/vnd.syncml+wbxml";
    /**
     * Used both as the account name and as the phone number in the settings.
     */
    private static final String ACCOUNT = "15550001";

    private HttpServer server;
    /**
     * The handler adds to this list on the HTTP server's threads while the test thread reads it,
     * hence the copy-on-write list. answer also uses its size as the reply's message id.
     */
    private final List<SyncMLDocument> requests = new CopyOnWriteArrayList<SyncMLDocument>();

    @Before
    public void setUp() throws Exception {
        // Registering under ContactsContract.AUTHORITY sends the engine's content resolver calls
        // for contacts to DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        final ProtocolCodec codec = new SyncMLProtocolCodecSelector().createCodec(WBXML, 2);
        // Port 0 lets the operating system choose a free port. A backlog of 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/syncml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    SyncMLDocument request = codec.decode(exchange.getRequestBody());
                    // Recorded before the reply is built, so requests.size() in answer already
                    // counts this message.
                    requests.add(request);
                    // The whole reply is encoded into memory first, so its exact length can be
                    // passed to sendResponseHeaders.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    codec.encode(answer(request), out);
                    exchange.getResponseHeaders().set("Content-Type", WBXML);
                    exchange.sendResponseHeaders(200, out.size());
                    OutputStream body = exchange.getResponseBody();
                    body.write(out.toByteArray());
                    body.close();
                } catch (Exception e) {
                    // Any decode, build or encode failure becomes a 500 with no body (length -1),
                    // which the engine sees as a failed exchange.
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void serverContactIsWrittenToTheDeviceContacts() throws Exception {
        SyncManagerImpl engine = new SyncManagerImpl(RuntimeEnvironment.getApplication());
        // Both connection URLs point at the one loopback server, so every request the engine makes
        // lands in the handler above.
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("accountName", ACCOUNT);
        settings.put("phoneNumber", ACCOUNT);
        settings.put("device_id", "IMEI:42");
        settings.put("sm_connection_url", url);
        settings.put("wsg_connection_url", url);
        settings.put("phProvisionState", Boolean.TRUE);
        settings.put("smSupportedDataClasses", Integer.valueOf(1));
        settings.put("UpdatesCheckHandler/updatesLastCheck", Long.valueOf(System.currentTimeMillis()));
        // The settings must be applied before the sync, and code 0 is what the tests treat as
        // success.
        assertEquals(0, run(engine.doApplySettings(settings)).getCode());

        Map<String, Object> sync = new HashMap<String, Object>();
        sync.put("accountName", ACCOUNT);
        sync.put("FORCEFULL_SYNC", Boolean.TRUE);
        OperationResult result = run(engine.doSynchronize(sync, null));
        // Passing the extras as the assertion message shows the engine's details if the sync does
        // not end with code 0.
        assertEquals(String.valueOf(result.getExtras()), 0, result.getCode());

        // Rows are ordered by mimetype. The loop then maps each mimetype to "data1|data2|data3",
        // and a later row of the same mimetype would overwrite an earlier one.
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI,
                new String[] { Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3 }, null, null,
                Data.MIMETYPE);
        Map<String, String> values = new HashMap<String, String>();
        long rawContactId = -1;
        while (rows.moveToNext()) {
            // Only one contact is sent, so every row should share this raw contact id. The value
            // kept is the one from the last row.
            rawContactId = rows.getLong(0);
            values.put(rows.getString(1), rows.getString(2) + "|" + rows.getString(3) + "|" + rows.getString(4));
        }
        rows.close();
        // The vCard's N field lists the family name, then the given name. They should land in
        // DATA3 and DATA2, while DATA1 stays null and is concatenated as the text "null".
        assertEquals("null|Sam|Server", values.get(StructuredName.CONTENT_ITEM_TYPE));
        // TEL;CELL should become the number in DATA1, Phone.TYPE_MOBILE in DATA2, and no label in
        // DATA3.
        assertEquals("5551234|" + Phone.TYPE_MOBILE + "|null", values.get(Phone.CONTENT_ITEM_TYPE));

        SyncMLMapItem mapped = null;
        // Searches every recorded client message for a Map command. If several exist, the first
        // item of the last one wins.
        for (SyncMLDocument request : requests) {
            for (Object command : request.getBody().getChildren()) {
                if (command instanceof SyncMLMap) {
                    mapped = (SyncMLMapItem) ((SyncMLMap) command).getItems().get(0);
                }
            }
        }
        assertTrue(mapped != null);
        // The Map must pair the server's id for the added contact with the local raw contact id
        // that the engine inserted.
        assertEquals("srv-1", mapped.getTarget());
        assertEquals(Long.toString(rawContactId), mapped.getSource());

        Map<String, Object> request = new HashMap<String, Object>();
        request.put("accountName", ACCOUNT);
        OperationResult status = run(engine.doGetLastSyncStatus(request));
        assertEquals(0, status.getCode());
        // The top-level count is an Integer, while the per-result map in results_0 holds strings.
        assertEquals(Integer.valueOf(1), status.getExtras().get("contacts"));
        Map<?, ?> statuses = (Map<?, ?>) status.getExtras().get("results_0");
        assertEquals("1", statuses.get("contacts"));
        assertEquals("0", statuses.get("lastSyncStatus_contacts"));

        // a rollback for a Gmail account counts that account's snapshot, as its status does: none
        request.put("googleAccountName", "sam@gmail.com");
        // With the extra account key in the request, the contacts count should be 0 rather than
        // the 1 seen above.
        assertEquals(Integer.valueOf(0), run(engine.doGetLastSyncStatus(request)).getExtras().get("contacts"));
        OperationResult rollback = run(engine.doPrepareRollback(request));
        // Codes 3 and 3006 are the exact values the engine is expected to return for this request.
        // The extras serve as the message if the code differs.
        assertEquals(String.valueOf(rollback.getExtras()), 3, rollback.getCode());
        assertEquals(Integer.valueOf(3006), rollback.getData());
    }

    /**
     * start begins the operation and join blocks until its result is available, so callers get a
     * finished result.
     */
    private static OperationResult run(IOperation operation) throws Exception {
        operation.start();
        return operation.join();
    }

    /** The server's package for each client message: statuses, its alert, and one new contact. */
    private SyncMLDocument answer(SyncMLDocument in) {
        SyncMLHeader header = new SyncMLHeader();
        // The session id is echoed back, and source and target are swapped, so the reply addresses
        // the client that sent the message.
        header.setSessionId(in.getHeader().getSessionId());
        // For example, the reply to the first message gets id 1, because handle has already added
        // that message to requests.
        header.setMessageId(requests.size());
        header.setTarget(in.getHeader().getSource());
        header.setSource(in.getHeader().getTarget());
        SyncMLBody body = new SyncMLBody();
        body.setMoreData(true);
        // The header status uses cmdRef 0, so its own command id is 100.
        body.setStatus(status(in, 0, "SyncHdr", null, "200"));
        // Server commands are numbered from 11 up by pre-increment. Statuses sit at cmdRef + 100,
        // so the two ranges stay apart until cmd reaches 100.
        int cmd = 10;
        for (Object child : in.getBody().getChildren()) {
            // The cast comes before the type checks, so any child that is not a SyncMLCommand
            // throws here and the handler answers with 500.
            SyncMLCommand command = (SyncMLCommand) child;
            if (child instanceof SyncMLAlert) {
                SyncMLAlert alert = (SyncMLAlert) child;
                // Each client Alert gets a 200 status and a mirrored Alert with the same data. The
                // mirrored Alert swaps target and source and carries "s1" as the next anchor.
                body.addChild(status(in, alert.getCommandId(), "Alert", alert.getSource(), "200"));
                SyncMLAlert answer = new SyncMLAlert();
                answer.setCommandId(++cmd);
                answer.setData(alert.getData());
                answer.setTarget(alert.getSource());
                answer.setSource(alert.getTarget());
                answer.setNextAnchor("s1");
                body.addChild(answer);
            } else if (child instanceof SyncMLSync) {
                SyncMLSync sync = (SyncMLSync) child;
                // Every client Sync gets back a server Sync holding one Add. So each sync session
                // delivers this same contact, under the server id "srv-1".
                body.addChild(status(in, sync.getCommandId(), "Sync", sync.getSource(), "200"));
                SyncMLSync serverSync = new SyncMLSync();
                serverSync.setCommandId(++cmd);
                serverSync.setTarget(sync.getSource());
                serverSync.setSource(sync.getTarget());
                SyncMLAdd add = new SyncMLAdd();
                add.setCommandId(++cmd);
                SyncMLItem item = new SyncMLItem();
                item.setSource("srv-1");
                item.setType("text/x-vcard");
                item.setData("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Server;Sam\r\nTEL;CELL:5551234\r\nEND:VCARD".getBytes());
                add.addItem(item);
                serverSync.addChild(add);
                body.addChild(serverSync);
            } else if (child instanceof SyncMLMap) {
                // The Map only needs a status. Its contents are checked later by the test from the
                // recorded requests.
                body.addChild(status(in, command.getCommandId(), "Map", ((SyncMLMap) child).getSource(), "200"));
            } else if (!(child instanceof SyncMLStatus)) {
                body.addChild(status(in, command.getCommandId(), command.getCommandName(), null, "200"));
            }
        }
        SyncMLDocument out = new SyncMLDocument();
        out.setHeader(header);
        out.setBody(body);
        return out;
    }

    /**
     * Builds a status for command cmdRef of the incoming message. Its msgRef is the client's
     * message id, and its own id is cmdRef + 100, for example 103 for client command 3.
     */
    private static SyncMLStatus status(SyncMLDocument in, int cmdRef, String command, String sourceRef, String code) {
        SyncMLStatus status = new SyncMLStatus();
        status.setCommandId(cmdRef + 100);
        status.setMsgRef(in.getHeader().getMessageId());
        status.setCmdRef(cmdRef);
        status.setCommand(command);
        status.setSourceRef(sourceRef);
        status.setData(code);
        return status;
    }

    /**
     * The device's contacts provider, as far as the engine uses it: raw contacts, their data rows
     * (seen with the raw contact's account and contact id) and groups, in an in-memory database.
     */
    public static class DeviceContacts extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database, so contents exist only while
         * this provider instance lives.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " version INTEGER NOT NULL DEFAULT 1, account_name TEXT, account_type TEXT, sourceid TEXT,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
                    + " send_to_voicemail INTEGER NOT NULL DEFAULT 0)");
            // Fourteen text columns data1 to data14 are added in a loop, then data15 as a BLOB.
            StringBuilder data = new StringBuilder("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER, mimetype TEXT");
            for (int i = 1; i <= 14; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            db.execSQL(data.append(", data15 BLOB)").toString());
            // The view joins each data row to its raw contact's account and contact id, so reads
            // of "data" see those columns. SQLite views cannot be written, so writes go to
            // data_rows instead.
            db.execSQL("CREATE VIEW data AS SELECT data_rows.*, account_name, account_type, contact_id"
                    + " FROM data_rows JOIN raw_contacts ON raw_contact_id = raw_contacts._id");
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, version INTEGER NOT NULL DEFAULT 1,"
                    + " title TEXT, account_name TEXT, account_type TEXT, sourceid TEXT, group_visible INTEGER,"
                    + " deleted INTEGER NOT NULL DEFAULT 0)");
            return true;
        }

        /**
         * Picks the table from the first path segment. For example, an insert to .../data targets
         * data_rows, while a query on .../data reads the view.
         */
        private static String table(Uri uri, boolean writing) {
            String table = uri.getPathSegments().get(0);
            return writing && "data".equals(table) ? "data_rows" : table;
        }

        /**
         * When the URI ends with an id, that id is ANDed onto the caller's selection. For
         * raw_contacts/5 with "deleted=0", the result is "(deleted=0) AND _id=5", and the
         * parentheses keep an OR in the caller's selection from escaping the id check.
         */
        private static String selection(Uri uri, String selection) {
            if (uri.getPathSegments().size() < 2) {
                return selection;
            }
            String id = "_id=" + ContentUris.parseId(uri);
            return selection == null ? id : "(" + selection + ") AND " + id;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(table(uri, false), projection, selection(uri, selection), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insertOrThrow raises an exception on a constraint failure instead of returning -1.
            long id = db.insertOrThrow(table(uri, true), null, values);
            if ("raw_contacts".equals(table(uri, true))) {
                // Each raw contact becomes its own contact, with contact_id equal to its _id,
                // because nothing here aggregates contacts.
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
            }
            // The returned URI uses the read name ("data", not "data_rows"), so a later query with
            // it goes through the view.
            return ContentUris.withAppendedId(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, table(uri, false)), id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri, true), values, selection(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri, true), selection(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME types are reported for any URI.
            return null;
        }
    }
}
