/*
 * Holds the converter and log that the concrete parser factories pass into every parser they
 * build.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.Log;

abstract class XmlParserFactory {

    protected final Converter converter;
    protected final Log log;

    protected XmlParserFactory(final Converter converter, final Log log) {
        this.converter = converter;
        this.log = log;
    }
}
