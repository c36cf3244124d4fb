/*
 * Codec factory with no members; it only marks itself as a ContentCodecFactory.
 */
package com.torsavio.syncml.sdk.datacodecs;

public class CompositeContentFactory implements ContentCodecFactory
{
}
