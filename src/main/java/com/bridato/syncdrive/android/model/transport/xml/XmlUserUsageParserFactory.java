/*
 * Creates an XmlUserUsageParser over a given XML stream.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import java.io.InputStream;

public interface XmlUserUsageParserFactory {

    XmlUserUsageParser createParser(InputStream is);
}
