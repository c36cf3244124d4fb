/*
 * Stand-in for the cloud's SyncML contacts server (/syncml on the cloud stand-in): it reads and writes
 * SyncML 1.2 messages with the SDK's own codecs (WBXML or XML, as the client's Content-Type says),
 * checks the basic credentials (user and the token the gateway issued), stores the contacts each
 * device sends (vCards, by server id) with the device's id maps, and answers each sync with what the
 * device does not have yet. The contacts web-service gateway (WsgStandIn) reads and edits the same
 * address books. Beside it, /account answers the engine's account management updates check.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAdd;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLAlert;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLBody;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCred;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDelete;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLDocument;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLHeader;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMap;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLMapItem;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLModificationCommand;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLProtocolCodecSelector;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLReplace;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLStatus;
import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLSync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SyncMlStandIn implements HttpHandler {

    private static final String VCARD = "text/x-vcard";

    /** Checks a user's credentials (the gateway's tokens); every user passes while none is set. */
    public interface Credentials {
        boolean accept(String user, String token);
    }

    /** One contact of an address book: the server's id, the vCard and its version. */
    public static final class Contact {
        public final String guid;
        public final byte[] data;
        public final int version;

        Contact(String guid, byte[] data, int version) {
            this.guid = guid;
            this.data = data;
            this.version = version;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** What the server knows of one device: its ids of the server's contacts and the versions it has. */
    private static final class Device {
        final Map<String, String> guidByLuid = new HashMap<String, String>();
        final Map<String, Integer> versionSeen = new HashMap<String, Integer>();
        final Set<String> deletedSeen = new HashSet<String>();

        String luidOf(String guid) {
            for (Map.Entry<String, String> entry : guidByLuid.entrySet()) {
                if (entry.getValue().equals(guid)) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    private static final class Book {
        final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
        final Set<String> deleted = new HashSet<String>();
        final Map<String, Device> devices = new HashMap<String, Device>();
        int lastId;
    }

    private static final class Session {
        String user;
        Device device;
        String clientDb;
        String serverDb;
        boolean slowSync;
        boolean changesSent;
        /** Server ids the device sent in this session: not echoed back to it. */
        final Set<String> fromDevice = new HashSet<String>();
    }

    private final Map<String, Book> books = new HashMap<String, Book>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final List<SyncMLDocument> received = new ArrayList<SyncMLDocument>();
    private Credentials credentials;

    public void register(CloudStandIn cloud) {
        cloud.register("/syncml", this);
        // The account management service beside it (sm_connection_url + "/account"), which the
        // engine asks after a sync whether a newer client is out: result 0, status 0 (none).
        cloud.register("/account", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                CloudStandIn.readBody(exchange);
                if (!exchange.getRequestURI().getPath().equals("/account")) {
                    CloudStandIn.respond(exchange, 404, null, (byte[]) null);
                    return;
                }
                CloudStandIn.respond(exchange, 200, "text/plain",
                        Base64.getEncoder().encode("result=0\r\nstatus=0\r\n".getBytes(StandardCharsets.US_ASCII)));
            }
        });
    }

    public synchronized void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    /** The user's contacts as the server holds them now. */
    public synchronized List<Contact> contacts(String user) {
        return new ArrayList<Contact>(book(user).contacts.values());
    }

    /** Stores a contact for the user, as another of the user's devices or the gateway would. */
    public synchronized Contact add(String user, String vcard) {
        Book book = book(user);
        Contact contact = new Contact("srv-" + (++book.lastId), vcard.getBytes(StandardCharsets.UTF_8), 1);
        book.contacts.put(contact.guid, contact);
        return contact;
    }

    /** Replaces a stored contact's vCard; the next sync of every device brings the change. */
    public synchronized Contact replace(String user, String guid, String vcard) {
        Book book = book(user);
        Contact old = book.contacts.get(guid);
        if (old == null) {
            return null;
        }
        Contact contact = new Contact(guid, vcard.getBytes(StandardCharsets.UTF_8), old.version + 1);
        book.contacts.put(guid, contact);
        return contact;
    }

    public synchronized Contact contact(String user, String guid) {
        return book(user).contacts.get(guid);
    }

    /** The SyncML messages received so far, decoded. */
    public synchronized List<SyncMLDocument> received() {
        return new ArrayList<SyncMLDocument>(received);
    }

    private Book book(String user) {
        Book book = books.get(user);
        if (book == null) {
            book = new Book();
            books.put(user, book);
        }
        return book;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("syncml")) {
            contentType = "application/vnd.syncml+wbxml";
        }
        contentType = contentType.split(";")[0].trim();
        try {
            ProtocolCodec codec = new SyncMLProtocolCodecSelector().createCodec(contentType, 2);
            SyncMLDocument request = codec.decode(new ByteArrayInputStream(CloudStandIn.readBody(exchange)));
            SyncMLDocument response;
            synchronized (this) {
                received.add(request);
                response = answer(request);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            codec.encode(response, out);
            CloudStandIn.respond(exchange, 200, contentType, out.toByteArray());
        } catch (Exception e) {
            CloudStandIn.respond(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private SyncMLDocument answer(SyncMLDocument in) {
        statusId = 500;
        SyncMLHeader inHeader = in.getHeader();
        String key = inHeader.getSessionId() + "|" + inHeader.getSource();
        Session session = sessions.get(key);
        String headerCode = "200";
        if (session == null) {
            String[] user = credentials(inHeader.getCred());
            if (user == null || (credentials != null && !credentials.accept(user[0], user[1]))) {
                headerCode = "401";
            } else {
                session = new Session();
                session.user = user[0];
                Book book = book(session.user);
                session.device = book.devices.get(inHeader.getSource());
                if (session.device == null) {
                    session.device = new Device();
                    book.devices.put(inHeader.getSource(), session.device);
                }
                sessions.put(key, session);
            }
        }

        SyncMLHeader header = new SyncMLHeader();
        header.setSessionId(inHeader.getSessionId());
        header.setMessageId(inHeader.getMessageId());
        header.setTarget(inHeader.getSource());
        header.setSource(inHeader.getTarget());
        SyncMLBody body = new SyncMLBody();
        body.setStatus(status(in, 0, "SyncHdr", inHeader.getSource(), inHeader.getTarget(), headerCode));
        body.setMoreData(true);
        SyncMLDocument out = new SyncMLDocument();
        out.setHeader(header);
        out.setBody(body);
        if (session == null) {
            return out;
        }

        int[] cmd = { 0 };
        boolean clientSync = false;
        for (Object child : in.getBody().getChildren()) {
            SyncMLCommand command = (SyncMLCommand) child;
            if (child instanceof SyncMLStatus) {
                continue;
            }
            if (child instanceof SyncMLAlert) {
                SyncMLAlert alert = (SyncMLAlert) child;
                body.addChild(status(in, alert.getCommandId(), "Alert", alert.getSource(), alert.getTarget(), "200"));
                int code = parse(alert.getData());
                if (code >= 200 && code <= 205) {
                    session.clientDb = alert.getSource();
                    session.serverDb = alert.getTarget();
                    session.slowSync = code == 201;
                    if (session.slowSync) {
                        // the device starts over: its earlier ids are void, its items are matched anew
                        session.device.guidByLuid.clear();
                    }
                    SyncMLAlert answer = new SyncMLAlert();
                    answer.setCommandId(++cmd[0]);
                    answer.setData(alert.getData());
                    answer.setTarget(alert.getSource());
                    answer.setSource(alert.getTarget());
                    answer.setLastAnchor(alert.getLastAnchor());
                    answer.setNextAnchor(alert.getNextAnchor());
                    body.addChild(answer);
                }
            } else if (child instanceof SyncMLSync) {
                SyncMLSync sync = (SyncMLSync) child;
                clientSync = true;
                body.addChild(status(in, sync.getCommandId(), "Sync", sync.getSource(), sync.getTarget(), "200"));
                for (Object change : sync.getChildren()) {
                    apply(in, session, (SyncMLCommand) change, body);
                }
            } else if (child instanceof SyncMLMap) {
                SyncMLMap map = (SyncMLMap) child;
                for (Object item : map.getItems()) {
                    SyncMLMapItem mapItem = (SyncMLMapItem) item;
                    session.device.guidByLuid.put(mapItem.getSource(), mapItem.getTarget());
                }
                body.addChild(status(in, map.getCommandId(), "Map", map.getSource(), map.getTarget(), "200"));
            } else {
                body.addChild(status(in, command.getCommandId(), command.getCommandName(), null, null, "200"));
            }
        }
        boolean clientFinal = in.getBody().isMoreData();
        if (clientSync && clientFinal && !session.changesSent) {
            session.changesSent = true;
            body.addChild(serverChanges(session, cmd));
        }
        return out;
    }

    /** Applies one of the device's changes (Add, Replace, Delete) and answers its status. */
    private void apply(SyncMLDocument in, Session session, SyncMLCommand change, SyncMLBody body) {
        if (!(change instanceof SyncMLModificationCommand)) {
            body.addChild(status(in, change.getCommandId(), change.getCommandName(), null, null, "200"));
            return;
        }
        Book book = book(session.user);
        for (Object object : ((SyncMLModificationCommand) change).getItems()) {
            SyncMLItem item = (SyncMLItem) object;
            String luid = item.getSource();
            String guid = session.device.guidByLuid.get(luid);
            String code = "200";
            if (change instanceof SyncMLDelete) {
                if (guid != null && book.contacts.remove(guid) != null) {
                    book.deleted.add(guid);
                    session.device.deletedSeen.add(guid);
                    session.device.guidByLuid.remove(luid);
                } else {
                    code = "211";
                }
            } else {
                byte[] data = item.getData();
                if (guid == null && session.slowSync) {
                    guid = same(book, session.device, data);
                }
                Contact contact;
                if (guid == null || !book.contacts.containsKey(guid)) {
                    contact = new Contact("srv-" + (++book.lastId), data, 1);
                    code = "201";
                } else {
                    Contact old = book.contacts.get(guid);
                    contact = new Contact(guid, data, old.version + (java.util.Arrays.equals(old.data, data) ? 0 : 1));
                }
                book.contacts.put(contact.guid, contact);
                session.device.guidByLuid.put(luid, contact.guid);
                session.device.versionSeen.put(contact.guid, contact.version);
                session.fromDevice.add(contact.guid);
            }
            body.addChild(status(in, change.getCommandId(), change.getCommandName(), luid, item.getTarget(), code));
        }
    }

    /** A stored contact not yet known to the device whose vCard equals the given one. */
    private static String same(Book book, Device device, byte[] data) {
        String text = normalize(data);
        for (Contact contact : book.contacts.values()) {
            if (!device.guidByLuid.containsValue(contact.guid) && normalize(contact.data).equals(text)) {
                return contact.guid;
            }
        }
        return null;
    }

    private static String normalize(byte[] data) {
        return new String(data, StandardCharsets.UTF_8).replace("\r", "").trim();
    }

    /** The server's Sync for the device: what it lacks, what changed since it last had it, what went. */
    private SyncMLSync serverChanges(Session session, int[] cmd) {
        Book book = book(session.user);
        SyncMLSync sync = new SyncMLSync();
        sync.setCommandId(++cmd[0]);
        sync.setTarget(session.clientDb);
        sync.setSource(session.serverDb);
        for (Contact contact : book.contacts.values()) {
            if (session.fromDevice.contains(contact.guid)) {
                continue;
            }
            String luid = session.device.luidOf(contact.guid);
            Integer seen = session.device.versionSeen.get(contact.guid);
            SyncMLModificationCommand command;
            if (luid == null) {
                command = new SyncMLAdd();
            } else if (session.slowSync || seen == null || seen.intValue() < contact.version) {
                command = new SyncMLReplace();
            } else {
                continue;
            }
            command.setCommandId(++cmd[0]);
            SyncMLItem item = new SyncMLItem();
            item.setSource(contact.guid);
            item.setTarget(luid);
            item.setType(VCARD);
            item.setData(contact.data);
            command.addItem(item);
            sync.addChild(command);
            session.device.versionSeen.put(contact.guid, contact.version);
        }
        for (String guid : book.deleted) {
            String luid = session.device.luidOf(guid);
            if (luid != null && session.device.deletedSeen.add(guid)) {
                SyncMLDelete delete = new SyncMLDelete();
                delete.setCommandId(++cmd[0]);
                SyncMLItem item = new SyncMLItem();
                item.setTarget(luid);
                delete.addItem(item);
                sync.addChild(delete);
                session.device.guidByLuid.remove(luid);
            }
        }
        return sync;
    }

    /** The user and token of basic credentials, or null. */
    private static String[] credentials(SyncMLCred cred) {
        if (cred == null || cred.getData() == null) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(cred.getData().trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private int statusId;

    private SyncMLStatus status(SyncMLDocument in, int cmdRef, String command, String sourceRef,
            String targetRef, String code) {
        SyncMLStatus status = new SyncMLStatus();
        status.setCommandId(++statusId);
        status.setMsgRef(in.getHeader().getMessageId());
        status.setCmdRef(cmdRef);
        status.setCommand(command);
        status.setSourceRef(sourceRef);
        status.setTargetRef(targetRef);
        status.setData(code);
        return status;
    }
}
