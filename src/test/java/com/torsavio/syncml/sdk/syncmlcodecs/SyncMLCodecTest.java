/*
 * Builds one fixed SyncML document in message(): a header with basic credentials, then a Status,
 * an Alert and a Sync that holds an Add and a Delete, with MoreData set on the body. roundTrip
 * asks the selector for a codec by content type, encodes that document and decodes the bytes again
 * through the same codec object. assertMessage then checks the decoded tree field by field. The
 * XML and WBXML tests differ only in the content type they pass. A third test cuts the encoded XML
 * short inside the session id and expects decoding to throw ProtocolCodecException.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * A SyncML 1.2 message goes through the codec the app uses, as XML and as WBXML, and comes back
 * with the same header, statuses, alert, sync items and Final flag.
 */
public class SyncMLCodecTest {

    /**
     * The note holds "<" and "&", which XML text must escape, so the XML round trip also shows
     * that the codec escapes item data and restores it. assertArrayEquals compares byte for byte,
     * so the CRLF line ends must come back unchanged too.
     */
    private static final byte[] VCARD = "BEGIN:VCARD\r\nN:Doe;Jane\r\nNOTE:a < b & c\r\nEND:VCARD".getBytes();

    /**
     * Some values set here are encoded but never asserted: the cred format, the status command id
     * and msg ref, the alert command id and max obj size, and the sync source and command id. A
     * codec that dropped them would still pass.
     */
    private static SyncMLDocument message() {
        SyncMLHeader header = new SyncMLHeader();
        header.setSessionId("1234");
        header.setMessageId(2);
        header.setTarget("http://127.0.0.1/sync");
        header.setSource("IMEI:42");
        header.setMaxMsgSize(100000);
        SyncMLCred cred = new SyncMLCred();
        cred.setType("syncml:auth-basic");
        cred.setFormat("b64");
        cred.setData("dXNlcjp0b2tlbg==");
        header.setCred(cred);

        SyncMLBody body = new SyncMLBody();
        SyncMLStatus status = new SyncMLStatus();
        status.setCommandId(1);
        status.setMsgRef(1);
        status.setCmdRef(3);
        status.setCommand("Add");
        status.setTargetRef("7");
        status.setSourceRef("srv-7");
        status.setData("201");
        body.addChild(status);

        SyncMLAlert alert = new SyncMLAlert();
        alert.setCommandId(2);
        alert.setData("200");
        alert.setTarget("contacts");
        alert.setSource("CONTACTS");
        alert.setLastAnchor("41");
        alert.setNextAnchor("42");
        alert.setMaxObjSize("65536");
        alert.setMeta("conflictres=client_wins");
        body.addChild(alert);

        SyncMLSync sync = new SyncMLSync();
        sync.setCommandId(3);
        sync.setTarget("contacts");
        sync.setSource("CONTACTS");
        SyncMLAdd add = new SyncMLAdd();
        add.setCommandId(4);
        SyncMLItem item = new SyncMLItem();
        item.setSource("srv-8");
        item.setType("text/x-vcard");
        // This item gets no command id of its own. After decoding it reports the Add's id 4 and
        // the name "Add", so the decoder copies the enclosing command onto each item.
        item.setData(VCARD);
        add.addItem(item);
        sync.addChild(add);
        SyncMLDelete delete = new SyncMLDelete();
        delete.setCommandId(5);
        SyncMLItem gone = new SyncMLItem();
        gone.setSource("srv-9");
        // The deleted item carries only a source, with no type or data, so the codec must handle
        // an item with no payload in both directions.
        delete.addItem(gone);
        sync.addChild(delete);
        body.addChild(sync);
        // MoreData is set after all children are added. It comes back through isMoreData in
        // assertMessage.
        body.setMoreData(true);

        SyncMLDocument document = new SyncMLDocument();
        document.setHeader(header);
        document.setBody(body);
        return document;
    }

    private static SyncMLDocument roundTrip(String contentType) throws Exception {
        // The MIME type is all that decides XML or WBXML here. The second argument is passed as it
        // stands.
        ProtocolCodec codec = new SyncMLProtocolCodecSelector().createCodec(contentType, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.encode(message(), out);
        // Decoding reads a fresh stream over exactly the encoded bytes, so a missing or surplus
        // byte in the encoder's output would surface here.
        return codec.decode(new ByteArrayInputStream(out.toByteArray()));
    }

    private static void assertMessage(SyncMLDocument decoded) {
        SyncMLHeader header = decoded.getHeader();
        assertEquals("1234", header.getSessionId());
        assertEquals(2, header.getMessageId());
        assertEquals("http://127.0.0.1/sync", header.getTarget());
        assertEquals("IMEI:42", header.getSource());
        assertEquals(100000, header.getMaxMsgSize());
        assertEquals("syncml:auth-basic", header.getCred().getType());
        assertEquals("dXNlcjp0b2tlbg==", header.getCred().getData());

        SyncMLBody body = decoded.getBody();
        assertTrue(body.isMoreData());
        // Children must come back in insertion order (status, alert, sync). The casts below throw
        // ClassCastException if the order changes.
        assertEquals(3, body.getChildren().size());

        SyncMLStatus status = (SyncMLStatus) body.getChildren().elementAt(0);
        assertEquals(3, status.getCmdRef());
        assertEquals("Add", status.getCommand());
        assertEquals("7", status.getTargetRef());
        assertEquals("srv-7", status.getSourceRef());
        assertEquals("201", status.getData());

        SyncMLAlert alert = (SyncMLAlert) body.getChildren().elementAt(1);
        assertEquals("200", alert.getData());
        assertEquals("contacts", alert.getTarget());
        assertEquals("CONTACTS", alert.getSource());
        assertEquals("41", alert.getLastAnchor());
        assertEquals("42", alert.getNextAnchor());
        assertEquals("conflictres=client_wins", alert.getMeta());

        SyncMLSync sync = (SyncMLSync) body.getChildren().elementAt(2);
        assertEquals("contacts", sync.getTarget());
        SyncMLAdd add = (SyncMLAdd) sync.getChildren().elementAt(0);
        SyncMLItem item = (SyncMLItem) add.getItems().elementAt(0);
        assertEquals(4, item.getCommandId());
        assertEquals("Add", item.getCommandName());
        assertEquals("srv-8", item.getSource());
        assertEquals("text/x-vcard", item.getType());
        assertArrayEquals(VCARD, item.getData());
        SyncMLDelete delete = (SyncMLDelete) sync.getChildren().elementAt(1);
        assertEquals("srv-9", ((SyncMLItem) delete.getItems().elementAt(0)).getSource());
    }

    @Test
    public void xmlMessageDecodesToWhatWasEncoded() throws Exception {
        assertMessage(roundTrip("application/vnd.syncml+xml"));
    }

    @Test
    public void wbxmlMessageDecodesToWhatWasEncoded() throws Exception {
        assertMessage(roundTrip("application/vnd.syncml+wbxml"));
    }

    /**
     * The timeout turns a decoder that loops or waits at the end of a short input into a failed
     * test rather than a hung build.
     */
    @Test(timeout = 10000)
    public void xmlMessageCutOffInTextFailsToDecode() throws Exception {
        ProtocolCodec codec = new SyncMLProtocolCodecSelector().createCodec("application/vnd.syncml+xml", 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.encode(message(), out);
        String xml = out.toString("UTF-8");
        // indexOf lands on the session id, and +2 keeps only "12" of it. The input therefore ends
        // inside an element's text, with its tags still open.
        byte[] cut = xml.substring(0, xml.indexOf("1234") + 2).getBytes("UTF-8");
        try {
            codec.decode(new ByteArrayInputStream(cut));
            // fail() is reached only if decode returns normally. Any exception other than
            // ProtocolCodecException also fails the test, because it propagates.
            fail();
        } catch (ProtocolCodecException expected) {
        }
    }
}
