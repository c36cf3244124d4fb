/*
 * Creates an XmlSummaryParser over a given XML stream.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import java.io.InputStream;

public interface XmlSummaryParserFactory {

    XmlSummaryParser createParser(InputStream is);
}
