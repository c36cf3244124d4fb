/*
 * Adds nothing to BaseWbxmlPullParser; the class only supplies a public no-argument constructor
 * under this name.
 */
package com.torsavio.syncml.sdk.syncmlcodecs.xmlpull;

import com.torsavio.syncml.sdk.xmlpull.BaseWbxmlPullParser;

/**
 * The WBXML pull parser that ProtocolCodecFactorySyncML loads by name for SyncML documents.
 */
public class SimpleWbxmlPullParser extends BaseWbxmlPullParser {
    public SimpleWbxmlPullParser() {
        super();
    }
}
