package com.fenbetia.earstick.ui;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.fenbetia.earstick.bean.DeviceDesc;
import com.fenbetia.earstick.bean.DeviceSettingInfo;
import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.IConstant;
import com.fenbetia.earstick.util.PackageUtils;

/**
 * The application: holds the state of the connected stick for the whole app.
 */
public class MainApplication extends Application {
    private static final String TAG = "MainApplication";
    /**
     * Name of the app's folder in storage.
     */
    private static final String APP_FOLDER = "EarStick";

    private static MainApplication sApplication;

    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public boolean isDebug;
    /**
     * Set when the stick announced its power-off; the next Wi-Fi callback is then ignored.
     */
    public boolean isCloseDevice;

    private DeviceSettingInfo mDeviceSettingInfo = new DeviceSettingInfo();
    private DeviceDesc mDeviceDesc = new DeviceDesc();
    private boolean isSdcardExist;
    private String mUUID;
    private int mScreenWidth;
    private boolean isUpgrading;
    /**
     * 1: the stick is reached as a Wi-Fi access point by socket; 0: by Wi-Fi Direct.
     */
    private int mSearchMode = 1;
    private boolean isWifiDirectGO;

    public static MainApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public String getAppName() {
        return APP_FOLDER;
    }

    /**
     * The folder of the current camera's files.
     */
    public String getCameraDir() {
        return mDeviceSettingInfo.getCameraType() == 1 ? IConstant.DIR_REAR : IConstant.DIR_FRONT;
    }

    public String getAppVersion() {
        return PackageUtils.getVersionName(this);
    }

    public DeviceSettingInfo getDeviceSettingInfo() {
        return mDeviceSettingInfo;
    }

    /**
     * Never null: before the stick's description is read, its net mode is -1 (unknown).
     */
    public DeviceDesc getDeviceDesc() {
        return mDeviceDesc;
    }

    public void setDeviceDesc(DeviceDesc deviceDesc) {
        mDeviceDesc = deviceDesc;
    }

    public boolean isSdcardExist() {
        return isSdcardExist;
    }

    public void setSdcardExist(boolean exist) {
        isSdcardExist = exist;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    public void setScreen(int width) {
        mScreenWidth = width;
    }

    public int getScreent() {
        return mScreenWidth;
    }

    public boolean isUpgrading() {
        return isUpgrading;
    }

    public int getSearchMode() {
        return mSearchMode;
    }

    public boolean isWifiDirectGO() {
        return isWifiDirectGO;
    }

    /**
     * Leaves the stick's Wi-Fi: when the phone is on a network named with the stick's prefix, that
     * network is disabled (so the phone does not rejoin it by itself) and the phone disconnects.
     */
    public void switchWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        if (ssid.startsWith(IConstant.WIFI_PREFIX)) {
            Dbug.w(TAG, "switchWifi: leave " + ssid);
            wifiManager.disableNetwork(info.getNetworkId());
            wifiManager.disconnect();
        }
    }

    /**
     * Forgets the stick's state and closes the connection. The client and its listeners stay, so
     * the service can connect again (CommunicationService's command 2).
     */
    public void releaseAppResource() {
        mDeviceSettingInfo = new DeviceSettingInfo();
        mDeviceDesc = new DeviceDesc();
        isSdcardExist = false;
        mUUID = null;
        isUpgrading = false;
        ClientManager.getClient().close();
    }
}
