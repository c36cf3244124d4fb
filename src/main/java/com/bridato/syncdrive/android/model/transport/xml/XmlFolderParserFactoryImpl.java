/*
 * Builds XmlFolderParser instances, giving each one the shared converter, log and
 * ApiConfigManager.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for XmlFolderParser instances
 */
@Singleton
public class XmlFolderParserFactoryImpl extends XmlParserFactory implements XmlFolderParserFactory {

    /**
     * Passed to every parser so that each parse checks the link-parsing flag as it goes.
     */
    private final ApiConfigManager apiConfigManager;

    @Inject
    public XmlFolderParserFactoryImpl(final Converter converter, final Log log, final ApiConfigManager apiConfigManager) {
        super(converter, log);
        this.apiConfigManager = apiConfigManager;
    }
    
    @Override
    public final XmlFolderParser createParser(InputStream inputStream) {
        // Each call builds a new parser, and that parser's constructor resets the static count
        // behind getTotalCount.
        return new XmlFolderParser(converter, log, apiConfigManager, inputStream);
    }
}
