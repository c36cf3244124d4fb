/*
 * Supplies the device facts the content-transfer flow shows and uses: the Wi-Fi name and local
 * IPv4 address, the free space under a folder, and readable size and duration texts. The static
 * helpers keep no state and can be called from anywhere. The instance methods implement
 * IMobileContentTransferUtils: one delegates to the static IPv4 lookup, and the other builds a
 * folder under the injected context's cache directory.
 */
package com.bridato.syncdrive.android.model.p2p.contenttransfer.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.StatFs;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Device facts the content-transfer screens show and use: Wi-Fi name, local IPv4 address, free
 * space, and the size and duration texts.
 */
public class MobileContentTransferUtils implements IMobileContentTransferUtils {

    private final Context context;

    @Inject
    public MobileContentTransferUtils(Context context) {
        this.context = context;
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or null when there is
     * none.
     */
    public static String getIpv4Address() {
        try {
            // Interfaces come in the platform's enumeration order and the first match wins. On a
            // device with several active interfaces, which address is returned is not fixed.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces is reported the same way as having no address.
            return null;
        }
        return null;
    }

    /**
     * The SSID of the Wi-Fi network the device is on, without its quotes; null when not on Wi-Fi.
     */
    public static String getWifiSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The platform reports "<unknown ssid>" when it has no name to give, and that case is
        // treated as not connected.
        if (wifiInfo == null || wifiInfo.getSSID() == null || "<unknown ssid>".equals(wifiInfo.getSSID())) {
            return null;
        }
        // The SSID arrives wrapped in double quotes when it is readable text. Every quote is
        // removed, including any inside the name itself.
        return wifiInfo.getSSID().replace("\"", "");
    }

    /**
     * Bytes free for the app on the volume holding the folder; a folder not made yet is measured
     * through its nearest existing parent.
     */
    public static long getAvailableBytes(File folder) {
        // The path is made absolute first, so walking up through getParentFile reaches the root
        // even for a relative path. For /sdcard/mct/new where only /sdcard exists, /sdcard is
        // measured; when no ancestor exists at all, 0 is returned.
        File existing = folder.getAbsoluteFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            return 0;
        }
        return new StatFs(existing.getAbsolutePath()).getAvailableBytes();
    }

    /**
     * A byte count as B, KB, MB or GB with one decimal above bytes, e.g. 1536 gives "1.5 KB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value is under 1024, stopping at TB. For example, 5242880
        // bytes is 5120.0 KB, which becomes 5.0 MB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // The default locale can change the decimal mark, so "1,5 KB" is possible; this text is
        // for display only.
        return String.format(Locale.getDefault(), "%.1f %s", size, units[unit]);
    }

    /**
     * A duration as m:ss, or h:mm:ss from one hour on; e.g. 125000 ms gives "2:05".
     */
    public static String formatDuration(long millis) {
        // Negative input counts as zero. 3725000 ms is 3725 s, which splits into 1 h, 2 min and 5
        // s and gives "1:02:05". Locale.US keeps the digits ASCII.
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    @Override
    public final String getLocalIpAddress() {
        return getIpv4Address();
    }

    /**
     * Scratch folder for the bandwidth test files, made when missing.
     */
    @Override
    public final File getSyncFolder() {
        File folder = new File(context.getCacheDir(), "mct_sync");
        // The result of mkdirs is not checked, so the folder is returned whether or not it now
        // exists.
        folder.mkdirs();
        return folder;
    }
}
