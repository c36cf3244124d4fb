/*
 * Runs ClientCoreImpl.startSync end to end with no network: TestConfiguration supplies a
 * MemoryDatabase for the contacts dataclass and a ScriptedServer as the transport. The client
 * writes each message into the stream from prepare(). exchange() decodes it, stores it in requests
 * and answers with a server package built from the commands it contained, re-encoded as WBXML. The
 * tests then read both the decoded client messages and the database state. A change to the
 * client's message sequence, anchors, acknowledgements or id mapping therefore shows up as a wrong
 * count, field or stored item.
 */
package com.torsavio.syncml.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torsavio.syncml.sdk.configurator.Configuration;
import com.torsavio.syncml.sdk.configurator.DeviceInformation;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseFactory;
import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseItem;
import com.torsavio.syncml.sdk.database.DatabaseItemList;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.database.ItemNotFoundException;
import com.torsavio.syncml.sdk.settingsstorage.SettingsStorage;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecFactory;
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
import com.torsavio.syncml.sdk.transport.ConnectionInfo;
import com.torsavio.syncml.sdk.transport.Transport;
import com.torsavio.syncml.sdk.transport.TransportException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/**
 * A two-way contacts sync over WBXML against an in-memory server: the client alerts, sends its
 * new contact, applies the server's new contact, maps its id, marks its own contact as synced and
 * moves its anchor on.
 */
public class ClientCoreImplTest {

    /**
     * settings() and the ScriptedServer codec both use this content type, so the client and the
     * scripted server encode and decode the same format.
     */
    private static final String WBXML = "application/vnd.syncml+wbxml";
    /**
     * The two cards differ in their N line, so assertArrayEquals can tell the card that was sent
     * from the card that was received.
     */
    private static final byte[] LOCAL_CARD = "BEGIN:VCARD\r\nN:Local;Lee\r\nEND:VCARD".getBytes();
    private static final byte[] SERVER_CARD = "BEGIN:VCARD\r\nN:Server;Sam\r\nEND:VCARD".getBytes();

    private static SyncSettings settings() {
        SyncSettings settings = new SyncSettings();
        // No connection is opened to this URL, because the transport is ScriptedServer, which
        // answers in memory and throws from prepareAndConnect.
        settings.setServerUrl("http://127.0.0.1:1/syncml");
        settings.setUserName("user");
        settings.setAuthToken("token");
        settings.setDeviceId("5551234");
        settings.setContentType(WBXML);
        settings.sendDevInfo();
        // There is one dataclass: 200 goes out as the Alert data, as the first test asserts, and
        // contacts is the type TestConfiguration maps to the MemoryDatabase.
        settings.addDataclass(new SyncSettings.SyncDataclass(200, "contacts", "CONTACTS"));
        settings.setInfoSIRP(new SyncSettings.InfoSIRP(1));
        settings.setConflictResolution(1);
        settings.setLogLevel(2);
        settings.prepare();
        return settings;
    }

    @Test
    public void twoWaySyncExchangesChangesAndMapsIds() throws Exception {
        MemoryDatabase database = new MemoryDatabase();
        // Modification 1 marks L1 as changed, so MemoryDatabase.items returns it and the client
        // sends it in an Add.
        database.put(new MemoryItem("L1", LOCAL_CARD, 1));
        // Header status 200 lets every message through; the second test uses 401 instead.
        ScriptedServer server = new ScriptedServer("200");

        SyncResult result = new ClientCoreImpl(new TestConfiguration(database, server), settings(), "user")
                .startSync("user");

        // The exception's text is the assertion message, so a failed sync reports its cause.
        assertEquals(String.valueOf(result.getException()), 0, result.getResultCode());
        // The session takes three round trips, one each for the alert, the sync and the map, since
        // ScriptedServer records one decoded request per exchange.
        assertEquals(3, server.requests.size());

        SyncMLAlert alert = (SyncMLAlert) find(server.requests.get(0), SyncMLAlert.class);
        assertEquals("200", alert.getData());
        // The last anchor comes from MemoryDatabase.anchor, which is 0, and the next anchor from
        // getNextAnchor, which is 0 + 1 = 1.
        assertEquals("0", alert.getLastAnchor());
        assertEquals("1", alert.getNextAnchor());

        SyncMLSync sync = (SyncMLSync) find(server.requests.get(1), SyncMLSync.class);
        // The casts assume the Sync's first child is an Add; it holds L1 as the source and the
        // local card bytes as data.
        SyncMLItem sent = (SyncMLItem) ((SyncMLAdd) sync.getChildren().get(0)).getItems().get(0);
        assertEquals("L1", sent.getSource());
        assertArrayEquals(LOCAL_CARD, sent.getData());

        // MemoryDatabase.add names a new item L followed by size + 1, so with L1 already stored
        // the server's card is saved as L2.
        MemoryItem added = database.items.get("L2");
        assertNotNull(added);
        assertArrayEquals(SERVER_CARD, added.data);
        // The third client message pairs the new local id L2 with the server's source srv-1 in a
        // Map.
        SyncMLMap map = (SyncMLMap) find(server.requests.get(2), SyncMLMap.class);
        SyncMLMapItem mapping = (SyncMLMapItem) map.getItems().get(0);
        assertEquals("L2", mapping.getSource());
        assertEquals("srv-1", mapping.getTarget());

        // Once the server answers L1's Add with 201, mark() has cleared the change flag to 0.
        assertEquals(0, database.items.get("L1").modification);
        // A completed session stores the next anchor, 1, back into the database.
        assertEquals("1", database.anchor);
    }

    @Test
    public void rejectedCredentialsEndTheSessionUnauthorized() throws Exception {
        MemoryDatabase database = new MemoryDatabase();
        database.put(new MemoryItem("L1", LOCAL_CARD, 1));

        SyncResult result = new ClientCoreImpl(new TestConfiguration(database, new ScriptedServer("401")),
                settings(), "user").startSync("user");

        // A 401 on the header status ends the sync with result code 17 and the message
        // unauthorized.
        assertEquals(17, result.getResultCode());
        assertEquals("unauthorized", result.getException().getMessage());
        // Nothing is marked and the anchor stays at 0, so a later sync still finds L1 changed
        // since the same anchor.
        assertEquals(1, database.items.get("L1").modification);
        assertEquals("0", database.anchor);
    }

    /**
     * Returns the first body child that is an instance of type, or fails the test and names the
     * message id when there is none.
     */
    private static SyncMLCommand find(SyncMLDocument document, Class<?> type) {
        for (Object child : document.getBody().getChildren()) {
            if (type.isInstance(child)) {
                return (SyncMLCommand) child;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in message " + document.getHeader().getMsgId());
    }

    /** Answers each client message with the server's next package, decoding and encoding WBXML. */
    static final class ScriptedServer implements Transport {
        /**
         * Holds one decoded client message per exchange(), in order, and answer() uses its size as
         * the reply's message id.
         */
        final Vector<SyncMLDocument> requests = new Vector<SyncMLDocument>();
        private final ProtocolCodec codec;
        private final String headerCode;
        /**
         * Each prepare() replaces this stream, so exchange() decodes only the bytes of the latest
         * message.
         */
        private ByteArrayOutputStream request;

        ScriptedServer(String headerCode) throws Exception {
            this.headerCode = headerCode;
            // The same codec decodes requests and encodes replies, so both directions use the
            // WBXML format the client was configured with.
            codec = new SyncMLProtocolCodecSelector().createCodec(WBXML, 2);
        }

        @Override
        public OutputStream prepare(ConnectionInfo connectionInfo) {
            request = new ByteArrayOutputStream();
            return request;
        }

        @Override
        public InputStream exchange() throws TransportException {
            try {
                // Any decode or encode failure is wrapped in TransportException, the only checked
                // error the client gets from this transport.
                SyncMLDocument in = codec.decode(new ByteArrayInputStream(request.toByteArray()));
                requests.add(in);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                codec.encode(answer(in), out);
                return new ByteArrayInputStream(out.toByteArray());
            } catch (Exception e) {
                throw new TransportException("server failed", e);
            }
        }

        private SyncMLDocument answer(SyncMLDocument in) {
            SyncMLHeader header = new SyncMLHeader();
            header.setSessionId(in.getHeader().getSessionId());
            // The request is already stored by this point, so the reply to the first message has
            // id 1, the reply to the second has id 2, and so on.
            header.setMessageId(requests.size());
            // Target and source are swapped from the request so that the reply is addressed back
            // to the client.
            header.setTarget(in.getHeader().getSource());
            header.setSource(in.getHeader().getTarget());
            SyncMLBody body = new SyncMLBody();
            body.setMoreData(true);
            // The header status uses cmdRef 0 and carries headerCode; a 401 here is what the
            // second test turns into an unauthorized result.
            body.setStatus(status(0, "SyncHdr", null, headerCode));
            // Server commands are numbered from 11 because of the pre-increment, while status ids
            // are cmdRef + 100 (the header status is 100), which keeps the two ranges apart in
            // these small messages.
            int cmd = 10;
            for (Object child : in.getBody().getChildren()) {
                if (child instanceof SyncMLAlert) {
                    SyncMLAlert alert = (SyncMLAlert) child;
                    // The client's alert is accepted with 200 and answered by a server Alert with
                    // swapped target and source and next anchor s1.
                    body.addChild(status(alert.getCommandId(), "Alert", alert.getSource(), "200"));
                    SyncMLAlert answer = new SyncMLAlert();
                    answer.setCommandId(++cmd);
                    answer.setData("200");
                    answer.setTarget(alert.getSource());
                    answer.setSource(alert.getTarget());
                    answer.setNextAnchor("s1");
                    body.addChild(answer);
                } else if (child instanceof SyncMLSync) {
                    SyncMLSync sync = (SyncMLSync) child;
                    // The Sync gets status 200 and each Add item gets 201, with the Add's command
                    // id as cmdRef and the item's source as sourceRef, so the client can tell
                    // which local item was accepted.
                    body.addChild(status(sync.getCommandId(), "Sync", sync.getSource(), "200"));
                    for (Object command : sync.getChildren()) {
                        // Every child of the client's Sync is cast to SyncMLAdd, so the script
                        // only handles a client that sends Adds.
                        for (Object item : ((SyncMLAdd) command).getItems()) {
                            body.addChild(status(((SyncMLAdd) command).getCommandId(), "Add",
                                    ((SyncMLItem) item).getSource(), "201"));
                        }
                    }
                    // This is the server's own change: a single Add of SERVER_CARD from source
                    // srv-1, which is the id the client must map back in its next message.
                    SyncMLSync serverSync = new SyncMLSync();
                    serverSync.setCommandId(++cmd);
                    serverSync.setTarget(sync.getSource());
                    serverSync.setSource(sync.getTarget());
                    SyncMLAdd add = new SyncMLAdd();
                    add.setCommandId(++cmd);
                    SyncMLItem item = new SyncMLItem();
                    item.setSource("srv-1");
                    item.setType("text/x-vcard");
                    item.setData(SERVER_CARD);
                    add.addItem(item);
                    serverSync.addChild(add);
                    body.addChild(serverSync);
                } else if (child instanceof SyncMLMap) {
                    SyncMLMap map = (SyncMLMap) child;
                    // A Map gets only a 200 status, and the reply carries no new commands.
                    body.addChild(status(map.getCommandId(), "Map", map.getSource(), "200"));
                }
            }
            SyncMLDocument out = new SyncMLDocument();
            out.setHeader(header);
            out.setBody(body);
            return out;
        }

        private static SyncMLStatus status(int cmdRef, String command, String sourceRef, String code) {
            SyncMLStatus status = new SyncMLStatus();
            // Status ids are offset by 100 from the command they answer, and msgRef is fixed at 1
            // whichever message is being answered.
            status.setCommandId(cmdRef + 100);
            status.setMsgRef(1);
            status.setCmdRef(cmdRef);
            status.setCommand(command);
            status.setSourceRef(sourceRef);
            status.setData(code);
            return status;
        }

        @Override
        public InputStream prepareAndConnect(ConnectionInfo connectionInfo) {
            // Any use of these entry points throws, which makes the test fail visibly.
            throw new UnsupportedOperationException();
        }

        @Override
        public void prepareWsgPost(ConnectionInfo connectionInfo, byte[] content) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
        }
    }

    /**
     * Holds a contact as raw vCard bytes, where a nonzero modification means the item changed
     * since the last sync.
     */
    static final class MemoryItem implements DatabaseItem {
        String id;
        /**
         * Set by MemoryDatabase.create to the pid it was given; it stays null for items built
         * directly.
         */
        String target;
        byte[] data;
        int modification;

        MemoryItem(String id, byte[] data, int modification) {
            this.id = id;
            this.data = data;
            this.modification = modification;
        }

        public String getId() { return id; }
        public String getParentId() { return null; }
        public String getPhotoId() { return null; }
        public String getGoogleAccountId() { return null; }
        public String getContentType() { return "text/x-vcard"; }
        public int modification() { return modification; }
        /**
         * hasConflict is ignored, so any call to mark clears the change flag to 0.
         */
        public void mark(boolean hasConflict) { modification = 0; }
        public byte[] getBinaryValue() { return data; }
        public boolean isFieldLevel() { return false; }
        public DatabaseField getPhotoField() { return null; }
        public String getAccountName() { return null; }
        public String getTarget() { return target; }
        public Vector<DatabaseField> getFields() { return new Vector<DatabaseField>(); }
    }

    /** Contacts kept in a map; new items get ids L2, L3... */
    static final class MemoryDatabase implements Database, DatabaseItemList {
        /**
         * LinkedHashMap keeps insertion order, so items() hands out changed items in the order
         * they were put.
         */
        final Map<String, MemoryItem> items = new LinkedHashMap<String, MemoryItem>();
        /**
         * Starts at 0 and reset() sets it back, and getNextAnchor parses it as an int, so it must
         * always hold a decimal number or parseInt throws.
         */
        String anchor = "0";

        void put(MemoryItem item) {
            items.put(item.id, item);
        }

        /**
         * Both lists are this object, so all records and modified records come from the same
         * items() filter.
         */
        public DatabaseItemList getRecords() { return this; }
        public DatabaseItemList getModifiedRecords() { return this; }

        /**
         * Copies the changed items when called, so later marks or additions do not change what
         * this enumeration yields; pid is ignored.
         */
        public DatabaseEnumeration items(String pid) {
            final Vector<MemoryItem> modified = new Vector<MemoryItem>();
            for (MemoryItem item : items.values()) {
                if (item.modification != 0) {
                    modified.add(item);
                }
            }
            return new DatabaseEnumeration() {
                public boolean hasMoreElements() { return !modified.isEmpty(); }
                // Removing from the front returns each item exactly once, in map order.
                public DatabaseItem nextElement() { return modified.remove(0); }
            };
        }

        public DatabaseItem get(String id) throws ItemNotFoundException {
            if (!items.containsKey(id)) {
                throw new ItemNotFoundException();
            }
            return items.get(id);
        }

        /**
         * The new item has no id and modification 0, so it is not sent back as a change, and it
         * only gets an id when passed to add().
         */
        public DatabaseItem create(String pid, byte[] data, String contentType, String accountName) {
            MemoryItem item = new MemoryItem(null, data, 0);
            item.target = pid;
            return item;
        }

        public void add(Vector<DatabaseItem> added) {
            for (DatabaseItem item : added) {
                ((MemoryItem) item).id = "L" + (items.size() + 1);
                put((MemoryItem) item);
            }
        }

        public void replace(Vector<DatabaseItem> replaced) { }
        public void delete(Vector<DatabaseItem> deleted) { }
        public int getRecordsCount() { return items.size(); }
        public int getModifiedRecordsCount() { return 0; }
        public int getSyncedRecordsCount() { return 0; }
        public void open(String type, String username) { }
        public void reset() { anchor = "0"; }
        public void clear() { items.clear(); }

        public Vector getContentTypes() {
            Vector<ContentType> types = new Vector<ContentType>();
            types.add(new ContentType("text/x-vcard", "2.1", true));
            return types;
        }

        public Vector<DatabaseSupportedField> getSupportedFields(ContentType contentType) {
            return new Vector<DatabaseSupportedField>();
        }

        public int getMaxItemSize() { return 0; }
        public void commitClientRecords() { }
        public String getAnchor() { return anchor; }
        public void setAnchor(String anchor) { this.anchor = anchor; }
        /**
         * For example, anchor 0 gives 1; the client sends this as its next anchor and after a
         * completed session stores it through setAnchor.
         */
        public String getNextAnchor() { return Integer.toString(Integer.parseInt(anchor) + 1); }
        public void close() { }
        public boolean supportsFieldLevel() { return false; }
        public boolean supportsHierarchy() { return false; }
        public boolean supportsPhotoState() { return false; }
        public void setOperationsTimeout(int timeoutInSeconds) { }
    }

    /**
     * One object acts as the configuration, the device information and the database factory,
     * returning itself from the two getters below.
     */
    static final class TestConfiguration implements Configuration, DeviceInformation, DatabaseFactory {
        private final Database database;
        private final Transport transport;
        /**
         * Stays 100000 unless the client calls setMaxMsgSize.
         */
        private int maxMsgSize = 100000;

        TestConfiguration(Database database, Transport transport) {
            this.database = database;
            this.transport = transport;
        }

        public DeviceInformation getDeviceInfo() { return this; }
        public DatabaseFactory getDatabaseFactory() { return this; }
        public Transport getTransport() { return transport; }
        public SettingsStorage getSettings() { return null; }

        public ProtocolCodecFactory getProtocolCodecFactory() {
            // Returns a new selector on every call, the same type ScriptedServer uses to build its
            // codec.
            return new SyncMLProtocolCodecSelector();
        }

        public Database getDatabase(String type, String userId) {
            // Only contacts, the dataclass declared in settings(), gets a database; every other
            // type gets null.
            return "contacts".equals(type) ? database : null;
        }

        public void setMaxMsgSize(int size) { maxMsgSize = size; }
        public int getMaxMsgSize() { return maxMsgSize; }
        public String getModel() { return "test"; }
        public String getManufacturer() { return "test"; }
        public String getDeviceType() { return "phone"; }
        public String getSoftwareVersion() { return "1.0"; }
        public String getPlatformVersion() { return "15"; }
        public boolean isUTCSupported() { return true; }
        public String getDeviceId() { return "IMEI:42"; }
        public boolean isDeviceTabletType() { return false; }
        public String getHardwareVersion() { return "1"; }
        public String getAndroidDeviceModel() { return "test"; }
    }
}
