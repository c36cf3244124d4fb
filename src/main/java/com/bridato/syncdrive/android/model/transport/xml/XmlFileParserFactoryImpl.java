/*
 * Injected singleton that builds file parsers. It gives each one the inherited converter and log,
 * plus the ApiConfigManager and TypeRecognized it received.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;

@Singleton
public class XmlFileParserFactoryImpl extends XmlParserFactory implements XmlFileParserFactory {

    private final ApiConfigManager apiConfigManager;
    private final TypeRecognized typeRecognized;

    @Inject
    public XmlFileParserFactoryImpl(Converter converter, Log log, ApiConfigManager apiConfigManager, TypeRecognized typeRecognized) {
        super(converter, log);
        this.apiConfigManager = apiConfigManager;
        this.typeRecognized = typeRecognized;
    }

    /**
     * Each call returns a new parser for one stream, while the configuration objects are shared by
     * all the parsers it creates.
     */
    @Override
    public final XmlFileParser createParser(InputStream inputStream) {
        return new XmlFileParser(converter, log, apiConfigManager, typeRecognized, inputStream);
    }

    /**
     * Used by the job parser, which passes in its own pull parser so that the files section is
     * read from the same document.
     */
    @Override
    public final XmlFileParser createParser(XmlPullParser xmlPullParser) {
        return new XmlFileParser(converter, log, apiConfigManager, typeRecognized, xmlPullParser);
    }
}
