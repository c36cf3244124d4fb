/*
 * Adds one method to the XmlPull parser interface: getRawBytes, for undecoded text content.
 */
package com.torsavio.syncml.sdk.xmlpull;

import org.xmlpull.v1.XmlPullParser;

/**
 * A pull parser that can hand out the bytes of a text event as they were in the input, for binary
 * item data.
 */
public interface XmlPullParserV2 extends XmlPullParser {
    byte[] getRawBytes();
}
