/*
 * Declares a Versit codec factory with no members beyond ContentCodecFactory.
 */
package com.torsavio.syncml.sdk.datacodecs.versit;

import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;

public class ContentCodecFactoryVersit implements ContentCodecFactory {
}
