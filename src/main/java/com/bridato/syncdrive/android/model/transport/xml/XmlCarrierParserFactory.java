/*
 * Creates a carrier parser over a given XML input stream.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import java.io.InputStream;

public interface XmlCarrierParserFactory {
    XmlCarrierParser createParser(InputStream inputStream);
}
