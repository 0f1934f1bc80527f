package com.fenbetia.earstick.util;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;

import java.util.List;

/**
 * Wi-Fi Direct events reported by WifiP2pHelper, on the main thread.
 */
public interface IWifiDirectListener {
    /**
     * @param state WifiP2pManager.WIFI_P2P_STATE_ENABLED or WIFI_P2P_STATE_DISABLED
     */
    void onCallP2pStateChanged(int state);

    void onCallP2pPeersChanged(List<WifiP2pDevice> deviceList);

    void onCallP2pConnectionChanged(WifiP2pInfo p2pInfo);

    /**
     * This phone's own Wi-Fi Direct device changed.
     */
    void onCallP2pDeviceChanged(WifiP2pDevice device);
}
