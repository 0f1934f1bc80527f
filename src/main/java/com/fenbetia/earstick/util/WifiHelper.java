/*
 * Wraps WifiManager for the app: checking and enabling Wi-Fi, reading the connected SSID and
 * gateway, joining or forgetting saved networks, and passing Wi-Fi events on to registered
 * OnWifiCallBack listeners. One helper is shared per application context, and its callback list is
 * the state that the notify methods walk. Saved networks are matched by their SSID with the
 * surrounding quotes removed, so callers pass plain names.
 */
package com.fenbetia.earstick.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fenbetia.earstick.interfaces.OnWifiCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wi-Fi state and actions, plus the OnWifiCallBack registry that BaseActivity's receiver
 * notifies.
 */
public class WifiHelper {
    private static final String TAG = "WifiHelper";
    private static WifiHelper sInstance;

    private final Context mContext;
    private final WifiManager mWifiManager;
    // Copy-on-write, so a callback may unregister itself while being notified.
    private final List<OnWifiCallBack> mCallbacks = new CopyOnWriteArrayList<>();

    /**
     * One helper per application; a new application (such as a new test run) gets a new one.
     */
    public static synchronized WifiHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Comparing the context replaces the singleton when a different application context
        // arrives, so a stale context is not reused.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new WifiHelper(appContext);
        }
        return sInstance;
    }

    private WifiHelper(Context context) {
        mContext = context;
        // May be null where the service is unavailable; each method that uses this field checks
        // for null first.
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Removes the double quotes Android puts around an SSID, e.g. "MyCam" becomes MyCam.
     */
    public static String formatSSID(String ssid) {
        // A length of at least 2 is required so a lone quote character is not cut into an invalid
        // range; null and unquoted names come back unchanged.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Whether a network of the given ConnectivityManager type (0 mobile, 1 Wi-Fi) is connected.
     */
    public static boolean isNetWorkConnectedType(Context context, int networkType) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getNetworkInfo(networkType);
        return info != null && info.isConnected();
    }

    public boolean isWifiOpen() {
        return mWifiManager != null && mWifiManager.isWifiEnabled();
    }

    public void openWifi() {
        if (mWifiManager != null && !mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public WifiInfo getWifiConnectionInfo() {
        return mWifiManager == null ? null : mWifiManager.getConnectionInfo();
    }

    public String getCurrentConnectedSsid() {
        WifiInfo info = getWifiConnectionInfo();
        return info == null ? null : formatSSID(info.getSSID());
    }

    /**
     * The gateway from the DHCP info as a dotted address; the int holds the first byte lowest.
     */
    public String getGateWay(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            return null;
        }
        int gateway = dhcpInfo.gateway;
        return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "." + ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
    }

    /**
     * Enables the saved network with this SSID (adding it as a WPA network with the password when
     * it is not saved yet) and reconnects to it.
     */
    public void connectWifi(Context context, String ssid, String password) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }
        // An already saved network is enabled by its existing id, and the given password is not
        // used; only an unknown SSID is added.
        WifiConfiguration config = findSavedNetwork(wifiManager, ssid);
        int networkId;
        if (config != null) {
            networkId = config.networkId;
        } else {
            WifiConfiguration newConfig = new WifiConfiguration();
            // WifiConfiguration expects the SSID and key wrapped in double quotes, the same form
            // that formatSSID strips again.
            newConfig.SSID = "\"" + ssid + "\"";
            newConfig.preSharedKey = "\"" + password + "\"";
            networkId = wifiManager.addNetwork(newConfig);
        }
        Dbug.i(TAG, "connectWifi: ssid=" + ssid + ", networkId=" + networkId);
        // addNetwork returns -1 on failure, and then nothing is enabled. enableNetwork with true
        // disables the other networks, so the reconnect goes to this one.
        if (networkId != -1) {
            wifiManager.enableNetwork(networkId, true);
            wifiManager.reconnect();
        }
    }

    public void removeSavedNetWork(String ssid) {
        if (mWifiManager == null) {
            return;
        }
        WifiConfiguration config = findSavedNetwork(mWifiManager, ssid);
        if (config != null) {
            Dbug.w(TAG, "removeSavedNetWork: " + ssid);
            mWifiManager.removeNetwork(config.networkId);
            // saveConfiguration persists the removal in the system's stored network list.
            mWifiManager.saveConfiguration();
        }
    }

    private static WifiConfiguration findSavedNetwork(WifiManager wifiManager, String ssid) {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list == null || ssid == null) {
            return null;
        }
        for (WifiConfiguration config : list) {
            // Stored SSIDs are quoted, so they are unquoted before being compared with the plain
            // name; the first match wins.
            if (config.SSID != null && ssid.equals(formatSSID(config.SSID))) {
                return config;
            }
        }
        return null;
    }

    public void registerOnWifiCallback(OnWifiCallBack callBack) {
        // Null and duplicate registrations are ignored, so each listener is notified at most once
        // per event.
        if (callBack != null && !mCallbacks.contains(callBack)) {
            mCallbacks.add(callBack);
        }
    }

    public void unregisterOnWifiCallback(OnWifiCallBack callBack) {
        mCallbacks.remove(callBack);
    }

    public void notifyWifiConnect(WifiInfo info) {
        // The loop walks a snapshot of the copy-on-write list, so listeners added or removed
        // during the loop do not affect this round.
        for (OnWifiCallBack callBack : mCallbacks) {
            callBack.onConnected(info);
        }
    }

    public void notifyWifiError(int errorCode) {
        for (OnWifiCallBack callBack : mCallbacks) {
            callBack.onError(errorCode);
        }
    }
}
