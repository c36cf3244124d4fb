/*
 * Injected singleton that builds one XmlUserUsageParser per stream, passing along the converter
 * and log it keeps through XmlParserFactory.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class XmlUserUsageParserFactoryImpl extends XmlParserFactory implements XmlUserUsageParserFactory {

    @Inject
    public XmlUserUsageParserFactoryImpl(Converter converter, Log log) {
        super(converter, log);
    }

    @Override
    public final XmlUserUsageParser createParser(InputStream is) {
        return new XmlUserUsageParser(converter, log, is);
    }

}
