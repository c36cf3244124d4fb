/*
 * Supplies the string settings an LCC platform client asks for by name, from a map filled once in
 * the constructor plus one key worked out on demand. Keys in the map are answered from it,
 * "defaultServer" is built from the API configuration on each call, and any other key is logged
 * and answered with null.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.lcc.platform.Configuration;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.util.Log;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DvConfiguration implements Configuration {

	private final ApiConfigManager apiConfigManager;
	private final Log log;

	private final HashMap<String, String> settings = new HashMap<>();

	@Inject
	public DvConfiguration(final ApiConfigManager apiConfigManager, final Log log, final Client client) {
		this.apiConfigManager = apiConfigManager;
		this.log = log;

		settings.put("useProxy", "false");
		settings.put("acceptAnySslCert", "false");
		settings.put("userAgent", client.getUserAgent());
		settings.put("sendAuthorizationHeader", "true");
		settings.put("authorizationHttpHeaderName", "Authorization");
		settings.put(
				"authorizationHttpHeaderValue", "NWB token=\"{token}\" authVersion=\"1.0\"");
		settings.put("useCookieContentProvider", "false");
        settings.put("useGZIP", "false");
		settings.put("disableCookies", "true");

		// Whether logging is enabled is checked only once, at construction, so a later change does
		// not alter the stored level.
		if (this.log.isEnabled()) {
			settings.put("logLevel", Integer.toString(android.util.Log.VERBOSE));
		} else {
			settings.put("logLevel", Integer.toString(android.util.Log.INFO));
		}
	}

	@Override
	public final String getStringValue(final String configName) {
		String returnValue;
		// The map is checked first, so a "defaultServer" entry put in the map would win over the
		// computed URL.
		if (settings.containsKey(configName)) {
			returnValue = settings.get(configName);
		} else if (configName.equals("defaultServer")) {
			// remove the trailing slash
			String dvServerUrl = apiConfigManager.getDvServerUrl();
			// Drops the last character whether or not it is a slash, so the configured URL must
			// end with one; an empty URL gives substring(0, -1) and throws.
			returnValue = dvServerUrl.substring(0, dvServerUrl.length() - 1);
		} else {
			log.error("MmConfiguration", "Missing DV config - getStringValue(%s)", configName);
			returnValue = null;
		}
		return returnValue;
	}
}
