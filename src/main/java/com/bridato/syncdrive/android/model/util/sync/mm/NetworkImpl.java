/*
 * Answers the check from two sources: the live connection state from WifiStatusProvider, and the
 * user's sync setting. The setting comes through a provider and is read only when Wi-Fi is down.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

import com.bridato.syncdrive.android.model.util.WifiStatusProvider;
import com.bridato.syncdrive.android.model.util.sync.SyncConfigurationPrefHelper;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Wi-Fi is always allowed; mobile data only while the "Wi-Fi only" setting is off.
 */
@Singleton
public class NetworkImpl implements Network {

    private final WifiStatusProvider wifiStatusProvider;

    private final Provider<SyncConfigurationPrefHelper> prefHelperProvider;

    @Inject
    public NetworkImpl(WifiStatusProvider wifiStatusProvider, Provider<SyncConfigurationPrefHelper> prefHelperProvider) {
        this.wifiStatusProvider = wifiStatusProvider;
        this.prefHelperProvider = prefHelperProvider;
    }

    @Override
    public final boolean isAllowed() {
        if (wifiStatusProvider.isWifiConnected()) {
            return true;
        }
        // Reached only without Wi-Fi. With the "is.wifi.on" setting enabled, the answer is false
        // before the connection is looked at. With it off, any Wi-Fi or mobile connection allows
        // the sync.
        return !prefHelperProvider.get().isSettingEnabled("is.wifi.on") && wifiStatusProvider.isWifiOrMobileConnected();
    }
}
