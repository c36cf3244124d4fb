/*
 * Builds Wi-Fi configurations for access points, connects to them, and switches mobile data on or
 * off. createWifiConfig attaches a WifiConfiguration to the access point and fills it according to
 * the security type, taking the key from the RoutersList whitelist. connectToAccessPoint then
 * reads that attached configuration. It first tries the hidden WifiManager.connect method through
 * reflection, and otherwise adds, enables and reconnects the network through the public API.
 * toggleMobileData uses a preference flag so that turning data back on only undoes a switch-off
 * made by this class.
 */
package com.bridato.syncdrive.android.ui.p2p.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PreferenceManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AutoConnectHandler {

    private Log log;
    private ConnectivityManager connectivityManager;
    private Context context;

    private PreferenceManager preferenceManager;
    private RoutersList routersList;

    private WifiManager wifiManager;

    @Inject
    public AutoConnectHandler(Log log, RoutersList routersList, WifiManager wifiManager, Context context, PreferenceManager preferenceManager, ConnectivityManager connectivityManager) {
        this.log = log;
        this.routersList = routersList;
        this.wifiManager = wifiManager;
        this.context = context;
        this.preferenceManager = preferenceManager;
        this.connectivityManager = connectivityManager;
    }

    /**
     * Reuses the configuration already attached to the access point, or creates one and attaches
     * it, so repeated calls change the same object. An unknown security type returns null, but the
     * configuration stays attached. For EAP, only the SSID and network id are filled in.
     */
    public final WifiConfiguration createWifiConfig(final AccessPoint accessPoint) {
        log.debug("RouterAutoConnectionHandler" ,"setAutoConnectionConfig(%s)",accessPoint);
        WifiConfiguration config;
        if(accessPoint.getConfiguration() != null) {
            config =  accessPoint.getConfiguration();
        } else {
            config = new WifiConfiguration();
            accessPoint.setConfiguration(config);
        }
        final int security = accessPoint.getSecurity();
        // With an empty SSID, the configuration keeps whatever SSID and network id it already had.
        if(!TextUtils.isEmpty(accessPoint.getSsid())) {
            config.SSID = AccessPoint.convertToQuotedString(accessPoint.getSsid());
            config.networkId = accessPoint.getNetworkId();
        }

        // The key is the whitelist value of a pattern that matches the SSID. It is null when no
        // pattern matches or the SSID is null.
        String password = routersList.getRouterName(accessPoint.getSsid());
        switch (security) {
            case AccessPoint.SECURITY_NONE:
                log.debug("RouterAutoConnectionHandler" ,"The security type of WifiConfig is NONE");
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;

            case AccessPoint.SECURITY_WEP:
                log.debug("RouterAutoConnectionHandler" ,"The security type of WifiConfig is SECURITY_WEP");
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                // Without a key, the WEP configuration is returned with no key set.
                if (TextUtils.isEmpty(password)) {
                    log.error("RouterAutoConnectionHandler" ,"The password is null!");
                    break;
                }

                // Android takes unquoted wepKeys as hex and quoted ones as ASCII. A 10-digit hex
                // string such as 1A2B3C4D5E is stored raw, while "secret" is stored as
                // "\"secret\"".
                int length = password.length();
                // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                if ((length == 10 || length == 26 || length == 58) &&
                        password.matches("[0-9A-Fa-f]*")) {
                    config.wepKeys[0] = password;
                } else {
                    config.wepKeys[0] = '"' + password + '"';
                }
                break;

            case AccessPoint.SECURITY_PSK:
                log.debug("RouterAutoConnectionHandler" ,"The security type of WifiConfig is SECURITY_PSK");
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                if (!TextUtils.isEmpty(password)) {
                    // A PSK of exactly 64 hex digits is a raw key. Anything else, such as a
                    // 12-character passphrase, is wrapped in quotes. An empty or null key leaves
                    // preSharedKey unset.
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = password;
                    } else {
                        config.preSharedKey = '"' + password + '"';
                    }
                }
                break;
            case AccessPoint.SECURITY_EAP:
                log.error("RouterAutoConnectionHandler" ,"Not supporting security type of WifiConfig: SECURITY_EAP");
                break;
            default:
                config = null;
                break;
        }
        return config;
    }

    /**
     * Disconnects first, then invokes the hidden connect(WifiConfiguration, ActionListener) with a
     * null listener. Returning true only means that call threw nothing, not that the link came up.
     * Any exception, including a missing method or refused access, falls through to the public API
     * path.
     */
    public final boolean connectToAccessPoint(AccessPoint accessPoint) {
        log.debug("RouterAutoConnectionHandler" ,"connectToAccessPoint(%s)",accessPoint.getSsid());
        wifiManager.disconnect();
        try {
            Method connect = WifiManager.class.getDeclaredMethod("connect",WifiConfiguration.class,Class.forName("android.net.wifi.WifiManager$ActionListener"));
            connect.setAccessible(true);
            connect.invoke(wifiManager,accessPoint.getConfiguration(),null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        log.debug("RouterAutoConnectionHandler", "Can't find connect() method fall back to normal flow");
        // A network id of -1 means the network is not yet saved. The id from addNetwork is stored
        // on the access point, so later calls skip the add.
        if(accessPoint.getNetworkId() == -1) {
            accessPoint.setNetworkId(wifiManager.addNetwork(accessPoint.getConfiguration()));
            wifiManager.saveConfiguration();
        }
        // Passing true to enableNetwork also disables the other configured networks. The result is
        // whatever reconnect reports.
        wifiManager.enableNetwork(accessPoint.getNetworkId(), true);
        return wifiManager.reconnect();
    }

    /**
     * Does nothing unless the mobile_data_toggle_feature resource is true. If a reflective call
     * throws, the exception is printed and the preference flag is not changed, because each flag
     * update comes after its invoke.
     */
    public final void toggleMobileData(boolean turnOn, boolean showDialog) {
        if (context.getResources().getBoolean(R.bool.mobile_data_toggle_feature)) {
            try {
                Method setMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataEnabledMethod.setAccessible(true);
                if (turnOn) {
                    // Data is re-enabled only if this class switched it off earlier, so a user's
                    // own switch-off is left alone.
                    if (preferenceManager.isMobileDataDisabledByApp()) {
                        setMobileDataEnabledMethod.invoke(connectivityManager, true);
                        preferenceManager.setMobileDataDisabledByApp(false);
                    }
                } else {
                    Method getMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod(
                            "getMobileDataEnabled");
                    getMobileDataEnabledMethod.setAccessible(true);
                    boolean mobileDataState = (Boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
                    // Data that is already off is not touched and not flagged, so a later turnOn
                    // will not enable it.
                    if (mobileDataState) {
                        setMobileDataEnabledMethod.invoke(connectivityManager, false);
                        preferenceManager.setMobileDataDisabledByApp(true);
                        if (showDialog) {
                            Intent intent = new Intent(context, WarningActivity.class);
                            intent.putExtra("TITLE_FULL", context.getResources().getString(R.string.p2p_auto_data_turned_off_title));
                            intent.putExtra("BODY_FULL", context.getResources().getString(R.string.p2p_auto_data_turned_off_message));
                            intent.putExtra("checking_initial_sync", false);
                            // NEW_TASK lets the warning start from a non-Activity context.
                            // NO_HISTORY keeps it off the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }
}
