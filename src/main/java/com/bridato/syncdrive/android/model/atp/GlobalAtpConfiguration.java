/*
 * Supplies the global ATP server address as the default server for the shared AbsAtpConfiguration
 * base, by asking the config manager for the ATP server URL with the flag set to true.
 */
package com.bridato.syncdrive.android.model.atp;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GlobalAtpConfiguration extends AbsAtpConfiguration {

    @Inject
    public GlobalAtpConfiguration(ApiConfigManager apiConfigManager, Log log, Client client) {
        super(apiConfigManager, log, client);
    }

    @Override
    protected final String getDefaultServer() {
        return apiConfigManager.getAtpServerUrl(true);
    }

}
