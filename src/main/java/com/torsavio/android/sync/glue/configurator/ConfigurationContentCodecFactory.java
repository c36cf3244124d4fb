/*
 * Binds a content codec factory to the ConfigurationService that created it, keeping that service
 * in a final field and adding no methods.
 */
package com.torsavio.android.sync.glue.configurator;

import com.torsavio.syncml.sdk.datacodecs.ContentCodecFactory;

class ConfigurationContentCodecFactory
implements ContentCodecFactory {


	final ConfigurationService configService;

	ConfigurationContentCodecFactory(ConfigurationService configurationservice)
	{
		this.configService = configurationservice;

	}
}
