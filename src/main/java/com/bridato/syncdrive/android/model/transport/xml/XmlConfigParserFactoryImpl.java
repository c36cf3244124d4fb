/*
 * Singleton factory that builds XmlConfigParser instances from the inherited Converter and Log
 * plus a Config provider, each bound to the stream the caller passes in.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class XmlConfigParserFactoryImpl extends XmlParserFactory implements XmlConfigParserFactory {

    private final Provider<Config> configProvider;

    @Inject
    public XmlConfigParserFactoryImpl(Converter converter, Log log, Provider<Config> configProvider) {
        super(converter, log);
        this.configProvider = configProvider;
    }

    @Override
    public final XmlConfigParser createParser(InputStream inputStream) {
        // Each call returns a new parser; none are reused or cached by the factory.
        return new XmlConfigParser(converter, log, configProvider, inputStream);
    }
}
