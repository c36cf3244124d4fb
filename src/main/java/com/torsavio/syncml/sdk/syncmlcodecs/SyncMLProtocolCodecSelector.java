/*
 * Picks a codec factory by SyncML version number and asks it for the named codec; a new factory is
 * created on each call.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml11.ProtocolCodecFactorySyncML;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml12.ProtocolCodecFactorySyncML12;

public class SyncMLProtocolCodecSelector implements ProtocolCodecFactory {
    public SyncMLProtocolCodecSelector() {
        super();
    }

    @Override
    public final ProtocolCodec createCodec(String codecName, int version) throws ConfigurationException {
        if(version == 1) {
            return new ProtocolCodecFactorySyncML().createCodec(codecName);
        }

        if(version == 2) {
            return new ProtocolCodecFactorySyncML12().createCodec(codecName);
        }

        // Any version other than 1 or 2, such as 0 or 3, ends here with a ConfigurationException.
        throw new ConfigurationException("unsupported SyncML version");
    }
}
