/*
 * Injected singleton that builds one XmlSummaryParser per stream. It passes the shared converter
 * and log, and the ApiConfigManager whose thumbnail size decides which links become content
 * alternates.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class XmlSummaryParserFactoryImpl extends XmlParserFactory implements XmlSummaryParserFactory {

    private final ApiConfigManager apiConfigManager;

    @Inject
    public XmlSummaryParserFactoryImpl(Converter converter, Log log, ApiConfigManager apiConfigManager) {
        super(converter, log);
        this.apiConfigManager = apiConfigManager;
    }

    @Override
    public final XmlSummaryParser createParser(InputStream is) {
        return new XmlSummaryParser(converter, log, apiConfigManager, is);
    }
}
