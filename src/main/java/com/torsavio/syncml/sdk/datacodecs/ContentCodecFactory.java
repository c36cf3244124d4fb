package com.torsavio.syncml.sdk.datacodecs;

/**
 * Marker interface for content codec factories.
 */

public interface ContentCodecFactory
{
}
