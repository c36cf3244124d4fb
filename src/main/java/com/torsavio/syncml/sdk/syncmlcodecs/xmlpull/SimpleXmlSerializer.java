/*
 * Adds nothing to BaseXmlSerializer; the class only supplies a public no-argument constructor
 * under this name.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.xmlpull;

import com.torsavio.syncml.sdk.xmlpull.BaseXmlSerializer;

/**
 * The XML serializer that ProtocolCodecFactorySyncML loads by name for SyncML documents.
 */
public class SimpleXmlSerializer extends BaseXmlSerializer {
    public SimpleXmlSerializer() {
        super();
    }
}
