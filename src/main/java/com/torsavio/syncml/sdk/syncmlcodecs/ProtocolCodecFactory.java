/*
 * Interface that picks a codec by content type together with SyncML major version, and reports any
 * failure to build one as ConfigurationException.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;

/**
 * Makes the codec for a content type (application/vnd.syncml+xml or +wbxml) and a SyncML major
 * version (1 for SyncML 1.1, 2 for SyncML 1.2).
 */
public interface ProtocolCodecFactory {
    ProtocolCodec createCodec(String contentType, int version) throws ConfigurationException;
}
