/*
 * Static helpers that read the phone's Wi-Fi and network state. They report whether Wi-Fi is
 * connected, give the SSID as text or as raw bytes, and tell a 5 GHz frequency from others. They
 * turn an address into an InetAddress, either from WifiInfo's packed int or from the first
 * non-loopback address of one family on the machine's interfaces. No method keeps state, so they
 * can be called in any order.
 */
package com.fenlerix.esptouch;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Build;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public class NetUtils {

    public static boolean isWifiConnected(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Android gives a network id of -1 when no network is associated, so Wi-Fi can be enabled
        // and still count as not connected here.
        return wifiManager.isWifiEnabled() && wifiInfo != null && wifiInfo.getNetworkId() != -1;
    }

    /** The SSID without the quotes that Android puts around a UTF-8 name. */
    public static String getSsidString(WifiInfo wifiInfo) {
        String ssid = wifiInfo.getSSID();
        // The length check keeps a lone quote from reaching substring(1, 0). For example
        // "\"home\"" becomes home, while a name without both quotes comes back unchanged.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** WifiInfo's IPv4 address, low byte first. */
    public static InetAddress getAddress(int ipAddress) {
        // The casts keep the low 8 bits of each shift. For example 0x0102A8C0 gives C0 A8 02 01,
        // which is 192.168.2.1.
        byte[] bytes = {(byte) ipAddress, (byte) (ipAddress >> 8), (byte) (ipAddress >> 16), (byte) (ipAddress >> 24)};
        try {
            // getByAddress throws only for an illegal array length, and four bytes is legal, so
            // the null branch is not reached from this array.
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static InetAddress getIPv4Address() {
        return getAddress(Inet4Address.class);
    }

    public static InetAddress getIPv6Address() {
        return getAddress(Inet6Address.class);
    }

    /** The first non-loopback address of the given family on the machine's interfaces, or null. */
    private static InetAddress getAddress(Class<? extends InetAddress> family) {
        try {
            // Interfaces and their addresses are walked in the order the system enumerates them,
            // and the first match wins.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (family.isInstance(address) && !address.isLoopbackAddress()) {
                        return address;
                    }
                }
            }
        } catch (SocketException e) {
            // no interfaces to read
        }
        return null;
    }

    public static boolean is5G(int frequency) {
        // Both bounds are exclusive and in MHz. For example 2437 gives false and 5180 gives true.
        return frequency > 4900 && frequency < 5900;
    }

    public static byte[] getRawSsidBytesOrElse(WifiInfo wifiInfo, byte[] orElse) {
        // WifiInfo.getWifiSsid exists only from API 33 (TIRAMISU) on. Older systems, and a null
        // WifiSsid, fall back to orElse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            WifiSsid wifiSsid = wifiInfo.getWifiSsid();
            if (wifiSsid != null) {
                return wifiSsid.getBytes();
            }
        }
        return orElse;
    }
}
