/*
 * Injected singleton that builds a new XmlContentParser for each input stream, passing on the
 * inherited converter and log.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class XmlContentParserFactoryImpl extends XmlParserFactory implements XmlContentParserFactory {

    @Inject
    public XmlContentParserFactoryImpl(Converter converter, Log log) {
        super(converter, log);
    }

    /**
     * Returns a fresh parser on every call, because each parser is tied to the stream it reads.
     */
    @Override
    public final XmlContentParser createParser(InputStream inputStream) {
        return new XmlContentParser(converter, log, inputStream);
    }
}
