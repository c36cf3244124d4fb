/*
 * Holds WBXML token values from the WBXML format and the element map. Subclasses assign
 * elementsMap before encoding or decoding.
 */
package com.torsavio.syncml.sdk.xmlpull;

/**
 * What the WBXML parser and serializer share: the global tokens and the element map that turns
 * tag codes into names and back.
 */
public abstract class WBXMLCommon {
    protected static final int SWITCH_PAGE = 0x00;
    protected static final int END = 0x01;
    protected static final int STR_I = 0x03;
    protected static final int OPAQUE = 0xC3;
    /** Tag code bit telling that the element has content and an END token. */
    protected static final int CONTENT = 0x40;
    /** MIBenum of UTF-8, the only charset used. */
    protected static final int CHARSET_UTF8 = 106;

    /**
     * Null until a subclass assigns it; every tag lookup goes through it.
     */
    protected ElementsMap elementsMap;

    protected WBXMLCommon() {
    }
}
