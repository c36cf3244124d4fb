/*
 * Creates a content parser bound to one response input stream.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import java.io.InputStream;

public interface XmlContentParserFactory {

    XmlContentParser createParser(InputStream inputStream);

}
