/*
 * Injected singleton that builds job parsers. It passes its converter, log and file parser factory
 * to each one, so that a job parser can hand off its files section.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class XmlDvJobParserFactoryImpl implements XmlDvJobParserFactory {

    private final Converter converter;
    private final Log log;
    /**
     * Shared by every job parser created here, and used to build the parser for an embedded files
     * element.
     */
    private final XmlFileParserFactory fileParserFactory;

    @Inject
    public XmlDvJobParserFactoryImpl(Converter converter, Log log, XmlFileParserFactory fileParserFactory) {
        this.converter = converter;
        this.log = log;
        this.fileParserFactory = fileParserFactory;
    }

    @Override
    public final XmlDvJobParser createParser(InputStream inputStream) {
        return new XmlDvJobParser(converter, log, fileParserFactory, inputStream);
    }
}
