/*
 * Adds nothing to BaseWbxmlSerializer; the class only supplies a public no-argument constructor
 * under this name.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.xmlpull;

import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlSerializer;

/**
 * The WBXML serializer that ProtocolCodecFactorySyncML loads by name for SyncML documents.
 */
public class SimpleWbxmlSerializer extends BaseWbxmlSerializer {
    public SimpleWbxmlSerializer() {
        super();
    }
}
