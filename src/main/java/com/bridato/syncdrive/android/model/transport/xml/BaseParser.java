/*
 * Shared base for pull parsers that read either from an InputStream or from an XmlPullParser that
 * already exists. getParser builds an Android pull parser over the stream on its first call and
 * caches it, so later calls return that same instance. Attribute values and element text are
 * passed through the Converter before they are returned.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import android.util.Xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseParser {
    protected final Converter converter;
    protected final Log log;
    protected InputStream inputStream;
    protected XmlPullParser parser;

    public BaseParser(Converter converter, Log log, InputStream inputStream) {
        this.converter = converter;
        this.log = log;
        this.inputStream = inputStream;
        this.parser = null;
    }

    public BaseParser(Converter converter, Log log, XmlPullParser parser) {
        this.converter = converter;
        this.log = log;
        this.inputStream = null;
        this.parser = parser;
    }

    protected final XmlPullParser getParser() throws XmlPullParserException {
        if (this.parser == null) {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser work out the encoding from the document itself.
            parser.setInput(this.inputStream, null);
            this.parser = parser;
        }
        return this.parser;
    }

    protected final void closeStream() {
        IOUtils.closeQuietly(this.inputStream);
    }

    protected final String readAttribute(XmlPullParser parser, int index) {
        return this.converter.convertString(parser.getAttributeValue(index));
    }

    protected final String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // nextText leaves the parser on the element's end tag, so the caller resumes after that
        // element.
        return this.converter.convertString(parser.nextText());
    }
}
