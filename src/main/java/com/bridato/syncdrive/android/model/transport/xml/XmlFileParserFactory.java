/*
 * Creates file parsers over either a raw input stream or an existing pull parser.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public interface XmlFileParserFactory {

    XmlFileParser createParser(InputStream inputStream);

    XmlFileParser createParser(XmlPullParser xmlPullParser);
}
