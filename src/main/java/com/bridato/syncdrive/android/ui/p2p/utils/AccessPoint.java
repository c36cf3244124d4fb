/*
 * Models one Wi-Fi network of the content-transfer network list and decides how it is shown and
 * sorted. The two constructors read the SSID and security from a saved configuration or a scan
 * result. The update methods then merge further scan results and the current connection, calling
 * notifyDataSetChanged on the list's adapter when something shown changes. A failure goes through
 * setState into the preferences under a key per SSID, and readAuthError restores it in any new
 * instance. compareTo, getSummary, getCaption and applyIcon turn this state into the list's order,
 * text and icon.
 */
package com.bridato.syncdrive.android.ui.p2p.utils;

import android.content.Context;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.model.util.Log;

/**
 * One Wi-Fi network of the network list, built from a saved configuration or a scan result: its
 * SSID, security, signal, connection state and router-list flags. A failed connection is kept in
 * the preferences as an authentication error until the network connects.
 */
public class AccessPoint implements Comparable<AccessPoint> {

    private static final String TAG = AccessPoint.class.getSimpleName();
    /**
     * The SSID is appended to this prefix, e.g. mct_wifi_auth_error_HomeNet.
     */
    private static final String AUTH_ERROR_KEY = "mct_wifi_auth_error_";

    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_FAILED = 3;

    private final Log log;
    private final PreferencesEndPoint preferencesEndPoint;

    private final String ssid;
    private String bssid;
    private final int security;
    /**
     * -1 means the network has no saved configuration id.
     */
    private int networkId = -1;
    /**
     * Integer.MAX_VALUE marks a network not seen in range. isReachable, getSignal and the sort
     * order depend on this value.
     */
    private int rssi = Integer.MAX_VALUE;
    private WifiConfiguration configuration;
    /**
     * Null unless this network is the current connection.
     */
    private DetailedState detailedState;
    /**
     * Starts as FAILED instead when the preferences hold an auth error for this SSID.
     */
    private int state = STATE_IDLE;
    private boolean whiteListed;
    private boolean blackListed;

    /**
     * A network built from a saved configuration keeps the out-of-range rssi until a scan result
     * or the connection update gives it a level.
     */
    public AccessPoint(Log log, Context context, PreferencesEndPoint preferencesEndPoint, WifiConfiguration configuration) {
        this.log = log;
        this.preferencesEndPoint = preferencesEndPoint;
        // Saved SSIDs are quoted, so the quotes are removed to compare with scan results. A null
        // SSID becomes the empty string.
        this.ssid = configuration.SSID == null ? "" : removeDoubleQuotes(configuration.SSID);
        this.bssid = configuration.BSSID;
        this.security = getSecurity(configuration);
        this.networkId = configuration.networkId;
        this.configuration = configuration;
        // Must run after ssid is set, because the preference key is built from it.
        readAuthError();
    }

    /**
     * A network built from a scan has no network id, so it counts as unsaved until setNetworkId is
     * called.
     */
    public AccessPoint(Log log, Context context, PreferencesEndPoint preferencesEndPoint, ScanResult result) {
        this.log = log;
        this.preferencesEndPoint = preferencesEndPoint;
        this.ssid = result.SSID;
        this.bssid = result.BSSID;
        this.security = getSecurity(result);
        this.rssi = result.level;
        readAuthError();
    }

    public static String convertToQuotedString(String string) {
        return "\"" + string + "\"";
    }

    static String removeDoubleQuotes(String string) {
        int length = string.length();
        // Removes only a surrounding pair: a name wrapped in double quotes loses both. A lone
        // quote character, or a name quoted on one side only, comes back unchanged.
        if (length > 1 && string.charAt(0) == '"' && string.charAt(length - 1) == '"') {
            return string.substring(1, length - 1);
        }
        return string;
    }

    static int getSecurity(WifiConfiguration configuration) {
        // PSK is checked first, so a configuration that allows both PSK and EAP counts as PSK. WEP
        // is recognised only by a first WEP key being set.
        if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }
        if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }
        return configuration.wepKeys != null && configuration.wepKeys[0] != null ? SECURITY_WEP : SECURITY_NONE;
    }

    static int getSecurity(ScanResult result) {
        String capabilities = result.capabilities == null ? "" : result.capabilities;
        // WEP is checked before PSK and EAP, so capabilities naming WEP count as WEP whatever else
        // they list. Missing capabilities mean an open network.
        if (capabilities.contains("WEP")) {
            return SECURITY_WEP;
        }
        if (capabilities.contains("PSK")) {
            return SECURITY_PSK;
        }
        if (capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    public final String getSsid() {
        return ssid;
    }

    public final int getSecurity() {
        return security;
    }

    /**
     * The key management of the network's security: KeyMgmt.NONE for open and WEP networks.
     */
    public final int getSecurityCode() {
        // SetupWiFiNetworkFragment tells WEP apart from open by the security name "WEP", not by
        // this code.
        switch (security) {
            case SECURITY_PSK:
                return WifiConfiguration.KeyMgmt.WPA_PSK;
            case SECURITY_EAP:
                return WifiConfiguration.KeyMgmt.WPA_EAP;
            default:
                return WifiConfiguration.KeyMgmt.NONE;
        }
    }

    public final String getSecurityName() {
        switch (security) {
            case SECURITY_WEP:
                return "WEP";
            case SECURITY_PSK:
                return "WPA/WPA2 PSK";
            case SECURITY_EAP:
                return "802.1x EAP";
            default:
                return "";
        }
    }

    public final int getNetworkId() {
        return networkId;
    }

    public final void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public final WifiConfiguration getConfiguration() {
        return configuration;
    }

    public final void setConfiguration(WifiConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Signal level from 0 to 4, or -1 when the network is not in range.
     */
    public final int getSignal() {
        return isReachable() ? WifiManager.calculateSignalLevel(rssi, 5) : -1;
    }

    public final boolean isReachable() {
        return rssi != Integer.MAX_VALUE;
    }

    public final int getState() {
        return state;
    }

    public final boolean isConnected() {
        return detailedState == DetailedState.CONNECTED;
    }

    public final boolean isAuthError() {
        // Reads state, so this also holds for a failure restored from the preferences before any
        // connection attempt.
        return state == STATE_FAILED;
    }

    public final boolean isWhiteListed() {
        return whiteListed;
    }

    public final void setWhiteListed(boolean whiteListed) {
        this.whiteListed = whiteListed;
    }

    public final boolean isBlackListed() {
        return blackListed;
    }

    public final void setBlackListed(boolean blackListed) {
        this.blackListed = blackListed;
    }

    /**
     * An open network's configuration, made when the network has none yet.
     */
    public final void generateOpenNetworkConfig() {
        // An existing configuration, such as a saved one, is left untouched.
        if (configuration != null) {
            return;
        }
        configuration = new WifiConfiguration();
        configuration.SSID = convertToQuotedString(ssid);
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }

    /**
     * Takes the scan result when it is the same network; the strongest signal seen is kept.
     */
    public final boolean update(ScanResult result, BaseAdapter adapter) {
        // A scan entry with another SSID or another security is a different network, so this
        // returns false and changes nothing.
        if (!ssid.equals(result.SSID) || security != getSecurity(result)) {
            return false;
        }
        // Example: holding -70, a result at -60 is stronger, so its level and BSSID are taken,
        // while a result at -80 is ignored. Only a taken result notifies the adapter.
        if (!isReachable() || WifiManager.compareSignalLevel(rssi, result.level) < 0) {
            rssi = result.level;
            bssid = result.BSSID;
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Applies the current connection when it is this network, or clears the state when it is
     * another one.
     */
    public final void update(WifiInfo info, DetailedState detailedState, BaseAdapter adapter) {
        // The network counts as current by matching network id, or by SSID with WifiInfo's quotes
        // removed. Without info or a state, nothing is current.
        boolean current = info != null && detailedState != null
                && ((networkId != -1 && networkId == info.getNetworkId())
                || (info.getSSID() != null && ssid.equals(removeDoubleQuotes(info.getSSID()))));
        // A network that is not the current connection drops to a null state.
        DetailedState newState = current ? detailedState : null;
        // The connection's signal replaces the stored one unless it reads -127, in which case the
        // last level stays.
        if (current && info.getRssi() != -127) {
            rssi = info.getRssi();
        }
        // An unchanged state neither calls setState nor notifies, so repeated broadcasts for the
        // same state leave the list alone.
        if (newState == this.detailedState) {
            return;
        }
        this.detailedState = newState;
        if (newState == DetailedState.CONNECTED) {
            setState(STATE_CONNECTED);
        } else if (newState == DetailedState.FAILED) {
            setState(STATE_FAILED);
        } else if (newState == DetailedState.CONNECTING || newState == DetailedState.AUTHENTICATING
                || newState == DetailedState.OBTAINING_IPADDR) {
            setState(STATE_CONNECTING);
        } else if (state != STATE_FAILED) {
            setState(STATE_IDLE);
        }
        adapter.notifyDataSetChanged();
    }

    private void setState(int state) {
        this.state = state;
        // A failure is saved under the SSID, so a rebuilt list still shows it. A successful
        // connection removes it.
        if (state == STATE_FAILED) {
            log.debug(TAG, "Connection to %s failed", ssid);
            preferencesEndPoint.putBoolean(AUTH_ERROR_KEY + ssid, true);
        } else if (state == STATE_CONNECTED) {
            preferencesEndPoint.remove(AUTH_ERROR_KEY + ssid);
        }
    }

    private void readAuthError() {
        if (preferencesEndPoint.getBoolean(AUTH_ERROR_KEY + ssid)) {
            state = STATE_FAILED;
        }
    }

    /**
     * The second line of the row: the connection state, else the security.
     */
    public final String getSummary() {
        // The order of the checks sets precedence, so a connected network never shows an old auth
        // error.
        if (isConnected()) {
            return "Connected";
        }
        if (state == STATE_CONNECTING) {
            return "Connecting";
        }
        if (isAuthError()) {
            return "Authentication problem";
        }
        if (!isReachable()) {
            return "Not in range";
        }
        return security == SECURITY_NONE ? "Open" : "Secured with " + getSecurityName();
    }

    /**
     * The note above the row for routers on the lists, null for the others.
     */
    public final String getCaption() {
        // A network on both lists shows the whitelist note.
        if (whiteListed) {
            return "Recommended for content transfer";
        }
        if (blackListed) {
            return "Not usable for content transfer";
        }
        return null;
    }

    /**
     * The icon shows the signal as its drawable level, 0 when out of range.
     */
    public final void applyIcon(ImageView icon) {
        // Out of range gives -1, which is raised to 0 so the drawable level stays valid.
        icon.setImageLevel(Math.max(0, getSignal()));
        icon.setContentDescription(ssid);
    }

    /**
     * Connected first, then networks in range, whitelisted, saved, with the stronger signal, and by
     * SSID.
     */
    @Override
    public int compareTo(AccessPoint other) {
        // Each step decides only when the two networks differ on it. Example: two reachable, saved
        // networks at -50 and -70 put -50 first, and equal levels fall through to case-insensitive
        // SSID order.
        if (isConnected() != other.isConnected()) {
            return isConnected() ? -1 : 1;
        }
        if (isReachable() != other.isReachable()) {
            return isReachable() ? -1 : 1;
        }
        if (whiteListed != other.whiteListed) {
            return whiteListed ? -1 : 1;
        }
        if ((networkId != -1) != (other.networkId != -1)) {
            return networkId != -1 ? -1 : 1;
        }
        // Comparing the other network's level against this one gives a negative result when this
        // one is stronger, which puts stronger networks first. The result counts only when this
        // network is reachable.
        int difference = WifiManager.compareSignalLevel(other.rssi, rssi);
        if (isReachable() && difference != 0) {
            return difference;
        }
        return ssid.compareToIgnoreCase(other.ssid);
    }

    @Override
    public String toString() {
        // The SSID alone, without quotes.
        return ssid;
    }
}
