/*
 * Bundles every system service the library needs behind one object. Shared code such as
 * HttpManagerImpl and TVOperationFactory depends only on Platform, not on Android classes.
 */
package com.bridato.lcc.platform;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The services the client library takes from the system it runs on.
 */
public interface Platform {

    MessageDigest getMessageDigest(String algorithm);

    FileStreamFactory getFileStreamFactory();

    HttpManager getHttpManager();

    Encoder getEncoder();

    Log getLog();

    DateFormatter getDateFormatter();

    /**
     * TVOperationFactory asks for "xml" and stops construction if this throws.
     */
    XmlPullParserFactory getXmlPullParserFactory(String type) throws XmlPullParserException;

    FileFactory getFileFactory();
}
