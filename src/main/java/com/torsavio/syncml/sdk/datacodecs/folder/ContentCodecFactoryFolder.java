package com.torsavio.syncml.sdk.datacodecs.folder;

import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;

/** Creates a content codec object for encoding or decoding SyncML folder file. */
public class ContentCodecFactoryFolder implements ContentCodecFactory {
}
