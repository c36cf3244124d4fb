/*
 * Injected singleton that builds one XmlRepoParser per stream, passing along the converter and log
 * it keeps through XmlParserFactory.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class XmlRepoParserFactoryImpl extends XmlParserFactory implements XmlRepoParserFactory {

    @Inject
    public XmlRepoParserFactoryImpl(Converter converter, Log log) {
        super(converter, log);
    }

    @Override
    public final XmlRepoParser createParser(InputStream is) {
        return new XmlRepoParser(converter, log, is);
    }

}
