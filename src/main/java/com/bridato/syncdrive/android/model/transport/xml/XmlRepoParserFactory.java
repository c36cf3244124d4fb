/*
 * Creates an XmlRepoParser over a given XML stream.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import java.io.InputStream;

public interface XmlRepoParserFactory {

    XmlRepoParser createParser(InputStream is);
}
