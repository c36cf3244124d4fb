/*
 * Injected singleton that builds XmlPlaylistParser instances. Each one gets the converter and log
 * kept by XmlParserFactory plus this factory's configuration and authentication managers.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class XmlPlaylistParserFactoryImpl extends XmlParserFactory implements XmlPlaylistParserFactory {

    private final ApiConfigManager apiConfigManager;

    private final AuthenticationManager authenticationManager;

    @Inject
    public XmlPlaylistParserFactoryImpl(Converter converter, Log log, ApiConfigManager apiConfigManager,
            AuthenticationManager authenticationManager) {
        super(converter, log);
        this.apiConfigManager = apiConfigManager;
        this.authenticationManager = authenticationManager;
    }

    @Override
    public final XmlPlaylistParser createParser(InputStream is, String playlistId, String filesCount, String playlistName,
            String playlistState) {
        // The four playlist arguments map by position to the parser's ownerId, clientId, sourceId
        // and deviceId, which are copied onto every parsed element.
        return new XmlPlaylistParser(converter, log, apiConfigManager, authenticationManager, is, playlistId, filesCount,
                playlistName, playlistState);
    }
}
