/*
 * Codec factory with no members; it only marks itself as a ContentCodecFactory.
 */
package com.torsavio.syncml.sdk.datacodecs.file;

import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;

public class ContentCodecFactoryFile implements ContentCodecFactory
{
}
