/*
 * Creates an error parser bound to one response input stream.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import java.io.InputStream;

public interface XmlDvErrorsParserFactory {

    XmlDvErrorsParser createParser(InputStream inputStream);
}
