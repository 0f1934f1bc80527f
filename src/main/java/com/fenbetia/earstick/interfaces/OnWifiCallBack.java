/*
 * Reports a Wi-Fi connection with its WifiInfo, or an integer error code.
 */
package com.fenbetia.earstick.interfaces;

import android.net.wifi.WifiInfo;

public interface OnWifiCallBack {
    void onConnected(WifiInfo info);

    void onError(int errorCode);
}
