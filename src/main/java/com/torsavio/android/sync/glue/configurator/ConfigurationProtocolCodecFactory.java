/*
 * Builds SyncML protocol codecs for the configuration service by checking the major version and
 * passing creation to the SyncML 1.2 factory.
 */
package com.torsavio.android.sync.glue.configurator;

import com.torsavio.syncml.sdk.configurator.ConfigurationException;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodec;
import com.torsavio.syncml.sdk.syncmlcodecs.ProtocolCodecFactory;
import com.torsavio.syncml.sdk.syncmlcodecs.syncml12.ProtocolCodecFactorySyncML12;

class ConfigurationProtocolCodecFactory
implements ProtocolCodecFactory
{

	final ConfigurationService configService;

	ConfigurationProtocolCodecFactory(ConfigurationService configurationservice)
	{
		this.configService = configurationservice;

	}

	@Override
	public final ProtocolCodec createCodec(String protocolName, int majorVersion)
			throws ConfigurationException
	{
		// Only major version 2 is accepted: a call with version 1 or 3 throws before any factory
		// is built, while version 2 passes the protocol name on unchanged.
		if(majorVersion != 2)
			throw new ConfigurationException("Unsupported SyncML version");
		else
			return (new ProtocolCodecFactorySyncML12()).createCodec(protocolName);
	}
}
