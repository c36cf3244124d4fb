/*
 * Answers connectivity questions by querying WifiManager, ConnectivityManager, TelephonyManager
 * and the system settings on each call. It keeps no state besides the injected services, so every
 * result reflects the moment of the call. It covers whether Wi-Fi, any active network or a mobile
 * or Wi-Fi network is connected, whether mobile data is available, the type of the active network,
 * whether a SIM is present, and the Wi-Fi sleep policy as a readable name.
 */
package com.bridato.syncdrive.android.model.util;

import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WifiStatusProvider {
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;
    private final Log log;
    private final ContentResolver contentResolver;

    @Inject
    public WifiStatusProvider(WifiManager wifiManager,
            ConnectivityManager connectivityManager,
            TelephonyManager telephonyManager,
            Log logger,
            ContentResolver contentResolver) {
        this.log = logger;
        log.debug("util.WifiStatusProvider", "WifiStatusProvider()");

        this.wifiManager = wifiManager;
        this.connectivityManager = connectivityManager;
        this.telephonyManager = telephonyManager;
        this.contentResolver = contentResolver;
    }

    public final boolean isWifiConnected() {
        boolean connected = false;
        WifiInfo info = wifiManager.getConnectionInfo();
        // Wi-Fi counts as connected only when it is enabled, the SSID is not empty and the IP
        // address is nonzero; an SSID alone does not prove an address was assigned.
        if (wifiManager.isWifiEnabled() && info != null && info.getSSID() != null
                && !info.getSSID().equals("")) {
            int ip = info.getIpAddress();
            if (ip != 0) {
                connected = true;
            } else {
                connected = false;
            }
            // The log splits the int address into four bytes, from the highest to the lowest.
            log.debug("util.WifiStatusProvider",
                    "isWifiConnected(): %b, IP=%d.%d.%d.%d",
                    connected,
                    0xFF & (ip >> 24),
                    0xFF & (ip >> 16),
                    0xFF & (ip >> 8),
                    0xFF & (ip));
        } else {
            log.debug("util.WifiStatusProvider",
                    "isWifiConnected(): false, IP=0.0.0.0");
        }

        return connected;
    }

    /**
     * Get the active network info status.
     *
     * @return boolean if network is connected or not.
     */
    public final boolean isNetworkConnected() {
        NetworkInfo active = null;
        // A null ConnectivityManager is treated as having no active network.
        if (connectivityManager != null) {
            active = connectivityManager.getActiveNetworkInfo();
        }
        return active != null && active.isConnected();
    }

    /**
     * Gets the active network info type.
     *
     * @return network type, -1 no network is active.
     */
    public final int getActiveNetworkType() {
        NetworkInfo active = null;
        if (connectivityManager != null) {
            active = connectivityManager.getActiveNetworkInfo();
        }
        // Returns -1 when no network is active and connected, otherwise the ConnectivityManager
        // TYPE_ constant of the active one.
        int result = -1;
        if (active != null && active.isConnected()) {
            result = active.getType();
        }
        return result;
    }

    public final boolean isMobileNetworkAvailable() {
        // Available means a mobile connection could be set up, not that one is currently
        // connected.
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isAvailable();
    }

    /**
     * Checks if the SIM card exists.
     *
     * @return boolean true if SIM exists
     */
    public final boolean hasSim() {
        int simState = telephonyManager.getSimState();
        int phoneType = telephonyManager.getPhoneType();
        // An absent SIM gives false; an unknown SIM state gives false only on a device with no
        // phone radio, so an unknown state on a GSM phone still returns true.
        if (simState == TelephonyManager.SIM_STATE_ABSENT
                || ((simState == TelephonyManager.SIM_STATE_UNKNOWN)
                        && (phoneType == TelephonyManager.PHONE_TYPE_NONE))) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isWifiOrMobileConnected() {
        boolean isConnected = false;
        // Stops at the first connected mobile or Wi-Fi network; other network types are ignored.
        for (NetworkInfo info : connectivityManager.getAllNetworkInfo()) {
            if ((info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIFI)
                    && info.isConnected()) {
                isConnected = true;
                break;
            }
        }
        return isConnected;
    }

    public final String getWifiSleepPolicy() {
        String wifiSleepPolicy = "";
        // A value that matches none of the three cases leaves the result as an empty string.
        switch (Settings.System.getInt(contentResolver, Settings.System.WIFI_SLEEP_POLICY,
                Settings.Global.WIFI_SLEEP_POLICY_DEFAULT)) {
        case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
            wifiSleepPolicy = "WIFI_SLEEP_POLICY_DEFAULT";
            break;
        case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
            wifiSleepPolicy = "WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED";
            break;
        case Settings.System.WIFI_SLEEP_POLICY_NEVER:
            wifiSleepPolicy = "WIFI_SLEEP_POLICY_NEVER";
            break;
        }
        return wifiSleepPolicy;
    }
}
