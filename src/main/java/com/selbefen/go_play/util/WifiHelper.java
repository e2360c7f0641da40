/*
 * A single static call. The password is ignored for open networks and goes through
 * TimeUtils.quoteIfNeeded for WPA and WEP.
 */
package com.selbefen.go_play.util;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins a scanned Wi-Fi network: builds an open, WEP or WPA configuration from the scan result's
 * capabilities, adds it, enables it and reconnects.
 */
public class WifiHelper {

    public static boolean connectToScanResult(WifiManager wifiManager, ScanResult result, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = TimeUtils.quoteIfNeeded(result.SSID);
        // A null capabilities string counts as empty and so takes the open-network branch.
        String caps = result.capabilities == null ? "" : result.capabilities;
        // WPA is tested first, so a network whose capabilities list both WPA and WEP gets a WPA
        // pre-shared key.
        if (caps.contains("WPA")) {
            config.preSharedKey = TimeUtils.quoteIfNeeded(password);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (caps.contains("WEP")) {
            config.wepKeys[0] = TimeUtils.quoteIfNeeded(password);
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            // WEP uses key slot 0 with shared-key authentication and no key management.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // addNetwork gives -1 on failure. The && chain stops at the first failing step, so
        // enableNetwork(id, true), which also disables other networks, and reconnect run only
        // after the earlier steps succeed.
        int networkId = wifiManager.addNetwork(config);
        return networkId != -1 && wifiManager.enableNetwork(networkId, true) && wifiManager.reconnect();
    }
}
