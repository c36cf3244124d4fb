/*
 * Singleton factory that gives each new XmlCarrierParser the inherited Converter and Log plus the
 * Config provider, so callers supply only the stream. Each call makes a separate parser bound to
 * its own stream.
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
public class XmlCarrierParserFactoryImpl
    extends XmlParserFactory
    implements XmlCarrierParserFactory
{

    /**
     * Passed on unchanged; a parser calls get() only when parseConfig receives null.
     */
    private final Provider<Config> configProvider;

    @Inject
    public XmlCarrierParserFactoryImpl(Converter converter, Log log, Provider<Config> configProvider) {
        super(converter, log);
        this.configProvider = configProvider;
    }

    @Override
    public final XmlCarrierParser createParser(InputStream inputStream) {
        return new XmlCarrierParser(this.converter, this.log, this.configProvider, inputStream);
    }
}
