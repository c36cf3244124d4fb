/*
 * Element table for the file codec, which FileCodec hands to its serializer and parser. The
 * constructor sets version 2, creates four empty lookup tables before any register call, then
 * registers each element with an id, a one-byte WBXML code, a name and a 0 flag. Ids 1, 2 and 5 to
 * 11 are the same ids FileCodec's field mappings start with.
 */
package com.torsavio.syncml.sdk.datacodecs.file;

import com.torsavio.syncml.sdk.xmlpull.ElementsMap;
import com.torsavio.syncml.sdk.xmlpull.ProtocolElement;

import java.util.Hashtable;

/**
 * Defines the file codec's protocol elements and their WBXML codes.
 */
final class FileElements extends ElementsMap {
    public FileElements() {
        version = 2;

        elementsByTag = new Hashtable<>();

        elementsById = new Hashtable<>();
        elementsByName = new Hashtable<>();
        elementsByCode = new Hashtable<>();
        register(new ProtocolElement(1, 0x0D, "File", 0));
        register(new ProtocolElement(2, 0x10, "name", 0));
        register(new ProtocolElement(5, 0x06, "accessed", 0));
        register(new ProtocolElement(6, 0x08, "body", 0));
        register(new ProtocolElement(7, 0x09, "created", 0));
        register(new ProtocolElement(8, 0x0a, "cttype", 0));
        register(new ProtocolElement(9, 0x0f, "modified", 0));
        register(new ProtocolElement(10, 0x13, "size", 0));

        // Ext, XName and XVal take ids 99, 98 and 97, which lie outside the range used by the
        // field ids.
        register(new ProtocolElement(99, 0x0C, "Ext", 0));
        register(new ProtocolElement(98, 0x16, "XName", 0));
        register(new ProtocolElement(97, 0x17, "XVal", 0));

        // xnames
        register(new ProtocolElement(11, 0x50, "x-f1-deleted", 0));
    }
}
