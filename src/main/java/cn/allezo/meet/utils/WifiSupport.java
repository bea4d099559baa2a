/*
 * Reads the current Wi-Fi connection from WifiManager and returns its SSID without the surrounding
 * quotes.
 */
package cn.allezo.meet.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiSupport {

    public static WifiInfo getConnectedWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /** 当前连接的 WiFi 名称，去掉两端引号 */
    public static String getWifiSSID(Context context) {
        WifiInfo info = getConnectedWifiInfo(context);
        String ssid = info == null ? null : info.getSSID();
        // The length check stops a lone quote, which both starts and ends with a quote, from
        // reaching substring(1, 0). A quoted "Home" becomes Home, and unquoted names pass through
        // unchanged.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
