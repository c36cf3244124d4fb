/*
 * Creates a configuration parser over a given XML input stream.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import java.io.InputStream;

public interface XmlConfigParserFactory {
    XmlConfigParser createParser(InputStream inputStream);
}
