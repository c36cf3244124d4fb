/*
 * Turns XmlSerializer calls into WBXML bytes. startTag resolves the namespace to a group, looks
 * the name up in that group of the element map, emits a page switch if needed, then writes the tag
 * code. A stack of open elements lets endTag decide whether an END token is due and lets
 * getNamespace and getName answer. The map must be set through setProperty and the stream through
 * setOutput before startDocument, which reads the map's version. Attributes, prefixes and entity
 * references throw IllegalStateException; comments and ignorable whitespace are dropped.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Stack;

import org.xmlpull.v1.XmlSerializer;

/**
 * WBXML 1.2 writer driven by an element map (property "torsavio.xml.property.syncml.map"). A
 * start tag with a null namespace stays in its parent's code page; another namespace switches to
 * that group's page. Text is written as inline UTF-8 strings and writeBytes as opaque data. Flag
 * elements are written without content and without END token, as BaseWbxmlPullParser expects.
 */
public class BaseWbxmlSerializer extends WBXMLCommon implements XmlSerializerV2 {
    private static final String PROPERTY_MAP = "torsavio.xml.property.syncml.map";
    private static final String FEATURE_RELAXED = "torsavio.xml.feature.process.relaxed";

    protected OutputStream out;

    /**
     * The page the reader is on after the bytes written so far. WBXML pages stay in force across
     * END tokens, so this is not restored when an element closes and changes only with a
     * SWITCH_PAGE.
     */
    private byte codePage;
    /**
     * Open elements, innermost on top. Its size is the depth, and its top gives the group that a
     * null-namespace child inherits.
     */
    private final Stack<ProtocolElement> openElements = new Stack<ProtocolElement>();

    public BaseWbxmlSerializer() {
    }

    @Override
    public void setFeature(String name, boolean state) {
        // Only the relaxed feature is accepted, and the state passed is ignored; getFeature
        // reports it as on regardless.
        if (!FEATURE_RELAXED.equals(name)) {
            throw new IllegalStateException("unsupported feature: " + name);
        }
    }

    @Override
    public boolean getFeature(String name) {
        return FEATURE_RELAXED.equals(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        if (!PROPERTY_MAP.equals(name)) {
            throw new IllegalStateException("unsupported property: " + name);
        }
        // Cast without a check, so a value that is not an ElementsMap fails here with
        // ClassCastException.
        elementsMap = (ElementsMap) value;
    }

    @Override
    public Object getProperty(String name) {
        return PROPERTY_MAP.equals(name) ? elementsMap : null;
    }

    @Override
    public void setOutput(OutputStream os, String encoding) {
        out = os;
        // Each new output starts a fresh document on page 0 with no open elements, so state from
        // an unfinished earlier document does not carry over.
        codePage = 0;
        openElements.clear();
    }

    @Override
    public void setOutput(Writer writer) {
        throw new IllegalStateException("WBXML is written to an OutputStream");
    }

    /**
     * Header: WBXML version 1.2, the document's public identifier given as a literal in the
     * string table, UTF-8.
     */
    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        // A map version of 2 or above selects the 1.2 identifier and anything lower the 1.1 one.
        // The map's version therefore also decides the header, not just the namespaces.
        byte[] publicId = ("-//SYNCML//DTD SyncML " + (elementsMap.getVersion() >= 2 ? "1.2" : "1.1") + "//EN")
                .getBytes("UTF-8");
        // Header bytes in order: WBXML version 1.2 (0x02); public id 0 followed by index 0,
        // meaning the identifier is the string-table entry at offset 0; the charset, which fits
        // one byte because it is below 128; then the table length and the table.
        out.write(0x02);
        out.write(0x00);
        out.write(0x00);
        out.write(CHARSET_UTF8);
        // The length includes the zero terminator written after the identifier: the 29-byte 1.2
        // identifier gives a table length of 30.
        writeMultiByteInt(publicId.length + 1);
        out.write(publicId);
        out.write(0x00);
    }

    @Override
    public void endDocument() throws IOException {
        out.flush();
    }

    @Override
    public void setPrefix(String prefix, String namespace) {
        throw new IllegalStateException("prefixes are not supported");
    }

    @Override
    public String getPrefix(String namespace, boolean generatePrefix) {
        return null;
    }

    @Override
    public int getDepth() {
        return openElements.size();
    }

    @Override
    public String getNamespace() {
        // The namespace of the innermost open element's group, so a nested element from another
        // page reports that page's namespace.
        return openElements.isEmpty() ? null : elementsMap.getNamespaceUri(openElements.peek().getGroup());
    }

    @Override
    public String getName() {
        return openElements.isEmpty() ? null : openElements.peek().getName();
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        byte group;
        if (namespace != null) {
            group = elementsMap.getGroup(namespace);
        } else {
            // A null namespace keeps the parent's group, or group 0 at the root.
            group = openElements.isEmpty() ? 0 : openElements.peek().getGroup();
        }
        // An unknown namespace gives group -1, which skips the lookup and ends in the same
        // IllegalArgumentException as an unknown name.
        ProtocolElement element = group < 0 ? null : elementsMap.getElement(name, group);
        if (element == null) {
            throw new IllegalArgumentException("unknown element " + name + " in " + namespace);
        }
        // A switch is written only when the page differs. For example, a group-1 element under a
        // group-0 parent emits SWITCH_PAGE, 1, then its code, and a following group-0 element
        // switches back.
        if (group != codePage) {
            out.write(SWITCH_PAGE);
            out.write(group);
            codePage = group;
        }
        // Flag elements keep the plain code, so the reader expects no END for them. All others get
        // the CONTENT bit and are closed by endTag.
        out.write(element.isFlagged() ? element.getCode() : element.getCode() | CONTENT);
        openElements.push(element);
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) {
        throw new IllegalStateException("attributes are not supported");
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        if (openElements.isEmpty()) {
            throw new IllegalStateException("no open tag for " + name);
        }
        // Pops without comparing the given name, so only the call order decides which element
        // closes.
        if (!openElements.pop().isFlagged()) {
            out.write(END);
        }
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        if (text != null) {
            // An inline string is STR_I, the UTF-8 bytes, then a zero terminator; null text writes
            // nothing.
            out.write(STR_I);
            out.write(text.getBytes("UTF-8"));
            out.write(0x00);
        }
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        return text(new String(buf, start, len));
    }

    @Override
    public void writeBytes(byte[] data) throws IOException {
        // The length goes ahead of the raw bytes as a multi-byte integer, so binary content may
        // contain zero bytes.
        out.write(OPAQUE);
        writeMultiByteInt(data.length);
        out.write(data);
    }

    @Override
    public void cdsect(String text) throws IOException {
        // WBXML has no CDATA, so the text goes out as an ordinary inline string.
        text(text);
    }

    @Override
    public void entityRef(String text) {
        throw new IllegalStateException("entity references are not supported");
    }

    @Override
    public void processingInstruction(String text) {
        throw new IllegalStateException("processing instructions are not supported");
    }

    @Override
    public void comment(String text) {
    }

    @Override
    public void docdecl(String text) {
        throw new IllegalStateException("document type declarations are not supported");
    }

    @Override
    public void ignorableWhitespace(String text) {
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Writes a WBXML multi-byte integer: 7 bits per byte, most significant group first, with the
     * high bit on all but the last byte. For 300 the loop stores 44 (0x2C) at the end of the
     * buffer, then 2 with the high bit (0x82), and writes 0x82 0x2C. Five bytes cover 35 bits,
     * enough for any int, and the unsigned shift lets negative values terminate too.
     */
    private void writeMultiByteInt(int value) throws IOException {
        byte[] buffer = new byte[5];
        int index = buffer.length;
        do {
            // The index is decremented before the test, so only the first byte stored, at the end
            // of the buffer, lacks the continuation bit.
            buffer[--index] = (byte) ((value & 0x7f) | (index == buffer.length - 1 ? 0 : 0x80));
            value >>>= 7;
        } while (value != 0);
        out.write(buffer, index, buffer.length - index);
    }
}
