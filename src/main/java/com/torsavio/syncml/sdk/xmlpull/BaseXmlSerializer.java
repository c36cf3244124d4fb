/*
 * Writes XML text to a Writer and tracks open element names and their namespaces on two parallel
 * stacks. A start tag stays open, without its '>', until something else is written, so attribute
 * can still add to it and an empty element can end as '/>'. For that reason every content-writing
 * method first calls closeStartTag. Element and attribute names are written as given; only
 * attribute values and namespace URIs are escaped. The relaxed feature is stored and reported but
 * changes no output.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Stack;

import org.xmlpull.v1.XmlSerializer;

/**
 * Small XML writer. A start tag with a null namespace takes its parent's; a namespace that
 * differs from the parent's is declared on the tag. Text holding markup characters is written as
 * a CDATA section, which BasePullParser reads back unchanged. Feature
 * "torsavio.xml.feature.no.prologue" leaves out the XML declaration.
 */
public class BaseXmlSerializer implements XmlSerializer {
    private static final String FEATURE_RELAXED = "torsavio.xml.feature.process.relaxed";
    private static final String FEATURE_NO_PROLOGUE = "torsavio.xml.feature.no.prologue";

    private Writer writer;
    private boolean relaxed;
    private boolean noPrologue;
    /**
     * True while the last start tag still lacks its '>'; closeStartTag and endTag clear it.
     */
    private boolean pendingStart;
    /**
     * Both stacks are pushed, popped and cleared together, so they always have the same size. The
     * namespace stack holds the effective namespace, inherited when a tag gave null.
     */
    private final Stack<String> names = new Stack<String>();
    private final Stack<String> namespaces = new Stack<String>();

    public BaseXmlSerializer() {
    }

    @Override
    public void setFeature(String name, boolean state) {
        if (FEATURE_RELAXED.equals(name)) {
            relaxed = state;
        } else if (FEATURE_NO_PROLOGUE.equals(name)) {
            noPrologue = state;
        } else {
            throw new IllegalStateException("unsupported feature: " + name);
        }
    }

    @Override
    public boolean getFeature(String name) {
        return FEATURE_RELAXED.equals(name) ? relaxed : FEATURE_NO_PROLOGUE.equals(name) && noPrologue;
    }

    @Override
    public void setProperty(String name, Object value) {
        throw new IllegalStateException("unsupported property: " + name);
    }

    @Override
    public Object getProperty(String name) {
        return null;
    }

    @Override
    public void setOutput(OutputStream os, String encoding) throws IOException {
        // The encoding defaults to UTF-8. An unknown name fails here with
        // UnsupportedEncodingException, which is an IOException.
        setOutput(new OutputStreamWriter(os, encoding == null ? "UTF-8" : encoding));
    }

    @Override
    public void setOutput(Writer writer) {
        // Resets all per-document state so the serializer can be reused for another document.
        this.writer = writer;
        this.pendingStart = false;
        this.names.clear();
        this.namespaces.clear();
    }

    @Override
    public void startDocument(String encoding, Boolean standalone) throws IOException {
        if (!noPrologue) {
            // The encoding in the declaration comes from this argument, not from the writer, so it
            // should match what setOutput was given.
            writer.write("<?xml version=\"1.0\" encoding=\"" + (encoding == null ? "UTF-8" : encoding) + "\"?>");
        }
    }

    @Override
    public void endDocument() throws IOException {
        // Only completes a pending start tag; elements still open are not closed, so callers end
        // them all before this.
        closeStartTag();
        writer.flush();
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
        return names.size();
    }

    @Override
    public String getNamespace() {
        return namespaces.isEmpty() ? null : namespaces.peek();
    }

    @Override
    public String getName() {
        return names.isEmpty() ? null : names.peek();
    }

    @Override
    public XmlSerializer startTag(String namespace, String name) throws IOException {
        closeStartTag();
        // Read before pushing, so this is the enclosing element's effective namespace.
        String parentNamespace = getNamespace();
        writer.write('<');
        writer.write(name);
        // A declaration is written only when the namespace changes. A child with the same URI or
        // with null writes none. For example, a syncml:metinf element under a protocol element
        // gets xmlns="syncml:metinf", and its null-namespace children inherit it without one.
        if (namespace != null && !namespace.equals(parentNamespace)) {
            writer.write(" xmlns=\"");
            writer.write(escape(namespace));
            writer.write('"');
        }
        names.push(name);
        namespaces.push(namespace != null ? namespace : parentNamespace);
        // The '>' is deferred so attributes can follow and an element with no content can end as
        // '/>'.
        pendingStart = true;
        return this;
    }

    @Override
    public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
        // Attributes are accepted only right after startTag, before any content has closed the
        // tag.
        if (!pendingStart) {
            throw new IllegalStateException("attribute outside of a start tag");
        }
        writer.write(' ');
        writer.write(name);
        writer.write("=\"");
        writer.write(escape(value));
        writer.write('"');
        return this;
    }

    @Override
    public XmlSerializer endTag(String namespace, String name) throws IOException {
        if (names.isEmpty()) {
            throw new IllegalStateException("no open tag for " + name);
        }
        // The stacks are popped whatever name is given, and the argument is what gets written, so
        // it must match the start tag.
        names.pop();
        namespaces.pop();
        // Nothing was written since startTag, so the element becomes self-closing, such as
        // <Final/>.
        if (pendingStart) {
            writer.write("/>");
            pendingStart = false;
        } else {
            writer.write("</");
            writer.write(name);
            writer.write('>');
        }
        return this;
    }

    @Override
    public XmlSerializer text(String text) throws IOException {
        if (text == null) {
            return this;
        }
        closeStartTag();
        // Text holding <, & or > goes into a CDATA section instead of being escaped. Other text,
        // quotes included, is written as is.
        if (text.indexOf('<') >= 0 || text.indexOf('&') >= 0 || text.indexOf('>') >= 0) {
            // A ']]>' in the text would end the section early, so it is split across two sections.
            // 'a]]>b' is written as <![CDATA[a]]]]><![CDATA[>b]]>, which reads back as 'a]]' plus
            // '>b'.
            cdsect(text.replace("]]>", "]]]]><![CDATA[>"));
        } else {
            writer.write(text);
        }
        return this;
    }

    @Override
    public XmlSerializer text(char[] buf, int start, int len) throws IOException {
        return text(new String(buf, start, len));
    }

    /**
     * Writes the text verbatim. A ']]>' in it would end the section, which text() prevents before
     * calling here.
     */
    @Override
    public void cdsect(String text) throws IOException {
        closeStartTag();
        writer.write("<![CDATA[");
        writer.write(text);
        writer.write("]]>");
    }

    @Override
    public void entityRef(String text) throws IOException {
        closeStartTag();
        writer.write('&');
        writer.write(text);
        writer.write(';');
    }

    @Override
    public void processingInstruction(String text) throws IOException {
        closeStartTag();
        writer.write("<?");
        writer.write(text);
        writer.write("?>");
    }

    @Override
    public void comment(String text) throws IOException {
        closeStartTag();
        writer.write("<!--");
        writer.write(text);
        writer.write("-->");
    }

    @Override
    public void docdecl(String text) throws IOException {
        // The text follows '<!DOCTYPE' directly, so it has to begin with its own space.
        writer.write("<!DOCTYPE");
        writer.write(text);
        writer.write('>');
    }

    @Override
    public void ignorableWhitespace(String text) throws IOException {
        closeStartTag();
        writer.write(text);
    }

    @Override
    public void flush() throws IOException {
        closeStartTag();
        writer.flush();
    }

    /**
     * Does nothing when no start tag is pending, which is why every writer can call it
     * unconditionally.
     */
    private void closeStartTag() throws IOException {
        if (pendingStart) {
            writer.write('>');
            pendingStart = false;
        }
    }

    /**
     * Escapes the four characters that matter inside a double-quoted attribute value; apostrophes
     * and control characters pass unchanged. 'a<b' becomes 'a&lt;b'.
     */
    private static String escape(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                default:
                    result.append(ch);
            }
        }
        return result.toString();
    }
}
