/*
 * Creates an XmlPlaylistParser over a stream, carrying four playlist values for its elements.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import java.io.InputStream;

public interface XmlPlaylistParserFactory {

    XmlPlaylistParser createParser(InputStream is, String playlistId, String filesCount, String playlistName,
            String playlistState);
}
