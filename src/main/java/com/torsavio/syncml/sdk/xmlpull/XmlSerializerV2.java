/*
 * Extends the XmlPull serializer with writeBytes; BaseWbxmlSerializer implements it as WBXML
 * opaque data.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * A serializer that can write binary content of the current element as it is.
 */
public interface XmlSerializerV2 extends XmlSerializer {
    void writeBytes(byte[] data) throws IOException;
}
