/*
 * Builds XmlFolderListParser instances from the converter and log kept by XmlParserFactory, plus
 * the stream, user and device passed to each call.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates XmlFolderListParser instances
 */
@Singleton
public class XmlFolderListParserFactoryImpl extends XmlParserFactory implements XmlFolderListParserFactory {

    /**
     * The injection container builds a single factory and supplies the shared converter and log.
     */
    @Inject
    public XmlFolderListParserFactoryImpl(Converter converter, Log log) {
        super(converter, log);
    }
    
    @Override
    public final XmlFolderListParser createParser(InputStream inputStream, String userId, String deviceId) {
        // Each call returns a new parser, and that parser's constructor resets the static count
        // read through getTotalCount.
        return new XmlFolderListParser(converter, log, inputStream, userId, deviceId);
    }
}
