/*
 * Adds nothing to BasePullParser; the class only supplies a public no-argument constructor under
 * this name.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.xmlpull;

import com.torsavio.syncml.sdk.xmlpull.BasePullParser;

/**
 * The XML pull parser that ProtocolCodecFactorySyncML loads by name for SyncML documents.
 */
public class SimplePullParser extends BasePullParser {
    public SimplePullParser() {
        super();
    }
}
