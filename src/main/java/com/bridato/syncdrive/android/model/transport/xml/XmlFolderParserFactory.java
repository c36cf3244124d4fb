/*
 * Lets callers obtain a folder parser that reads one given stream.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import java.io.InputStream;

public interface XmlFolderParserFactory {
    public XmlFolderParser createParser(InputStream inputStream);
}
