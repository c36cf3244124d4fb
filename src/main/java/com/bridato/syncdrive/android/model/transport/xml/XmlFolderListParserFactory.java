/*
 * Lets callers obtain a folder-list parser bound to one stream, user and device.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import java.io.InputStream;

public interface XmlFolderListParserFactory {
    public XmlFolderListParser createParser(InputStream inputStream, String userId, String deviceId);
}
