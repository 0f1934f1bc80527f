/*
 * Base for the app's activities. It records each activity in ActivityManager from onCreate to
 * onDestroy and fills the static application and WifiHelper references that the static code here
 * relies on. From onStart to onStop it watches Wi-Fi through a receiver registered on the
 * application context. On resume it compares the saved device SSID with the current one; if they
 * differ, it clears the saved connection data and sends a command to CommunicationService. The
 * receiver turns network, supplicant and connectivity broadcasts into WifiHelper connect or error
 * notifications and WiFiChangeEvent posts, and tryToConnectDevice offers the same connect path on
 * demand.
 */
package com.fenbetia.earstick.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenbetia.earstick.bean.event.WiFiChangeEvent;
import com.fenbetia.earstick.service.CommunicationService;
import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.util.ActivityManager;
import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.IActions;
import com.fenbetia.earstick.util.IConstant;
import com.fenbetia.earstick.util.LogUtils;
import com.fenbetia.earstick.util.PreferencesHelper;
import com.fenbetia.earstick.util.WifiHelper;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends FragmentActivity implements IConstant, IActions {

    protected String tag = getClass().getSimpleName();
    private static final String TAG = "BaseActivity";

    /**
     * Static and refreshed by every onCreate; tryToConnectDevice and the static receiver read it,
     * so some BaseActivity must have been created first.
     */
    public static MainApplication mApplication;

    protected Context mContext;
    protected boolean mIsConnect = false;

    /**
     * Shared helper set in onCreate; each receiver keeps its own reference, taken when it is
     * constructed.
     */
    public static WifiHelper mWifiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = MainApplication.getApplication();
        mWifiHelper = WifiHelper.getInstance(mApplication);
        ActivityManager.getInstance().pushActivity(this);
        mContext = this;
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadCastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String currentSsid = mWifiHelper.getCurrentConnectedSsid();
        String savedSsid = PreferencesHelper.getSharedPreferences(mApplication).getString("current_wifi_ssid", null);
        Dbug.w("BaseActivity", "onResume: ssid=" + currentSsid + ", cSSID=" + savedSsid);

        // 已保存的设备WiFi与当前连接的WiFi不一致时，通知服务断开连接
        if (!TextUtils.isEmpty(savedSsid) && !savedSsid.equals(currentSsid)){
            // Runs only when an SSID was saved and differs from the current one; a null current
            // SSID also counts as different. Example: saved X while now on Y, so both keys are
            // cleared and command 2 is sent.
            PreferencesHelper.putBooleanValue(mApplication, "user_operation", true);
            PreferencesHelper.remove(mApplication, "current_wifi_ssid");
            PreferencesHelper.remove(mApplication, "current_ip");
            Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
            intent.putExtra("service_command", 2);
            startService(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so the receiver lives only while the activity is
        // started.
        unregisterReceiver();
    }

    /**
     * 解除网络广播监听
     */
    protected void unregisterReceiver() {
        if (mReceiver != null) {
            LogUtils.w("NETWORK_STATE_CHANGED_ACTION解除==" + BaseActivity.this.toString());
            MainApplication.getApplication().unregisterReceiver(mReceiver);
            // Nulling it makes the next onStart build a fresh receiver, whose mIsFirst is true
            // again.
            mReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getInstance().popActivity(this);
    }

    /**
     * Non-null only between registerBroadCastReceiver and unregisterReceiver.
     */
    private BaseWifiBroadcastReceiver mReceiver;

    protected void registerBroadCastReceiver() {
        // Reuses any receiver that unregisterReceiver has not yet released.
        if (mReceiver == null) {
            mReceiver = new BaseWifiBroadcastReceiver(mWifiHelper);
        }
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        LogUtils.w("NETWORK_STATE_CHANGED_ACTION注册==" + BaseActivity.this.toString());
        // Registered on the application context, so unregisterReceiver must unregister through
        // that same context.
        MainApplication.getApplication().registerReceiver(mReceiver, filter);
    }

    /**
     * Static, so it holds no activity reference; it reads the outer static mApplication for
     * preferences.
     */
    private static class BaseWifiBroadcastReceiver extends BroadcastReceiver {
        WifiHelper mWifiHelper;
        /**
         * Per receiver instance; cleared by the first CONNECTIVITY_ACTION that instance handles.
         */
        private boolean mIsFirst = true;

        BaseWifiBroadcastReceiver(WifiHelper wifiHelper) {
            this.mWifiHelper = wifiHelper;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    // Without NetworkInfo the state cannot be judged, so an error code is reported
                    // and nothing else happens.
                    if (networkInfo == null) {
                        Dbug.e(TAG, "networkInfo is null");
                        mWifiHelper.notifyWifiError(61168);
                        return;
                    }
                    boolean isConnected = networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED;

                    // States other than CONNECTED are ignored; a connected network that is not
                    // Wi-Fi is reported as an error instead of a connect.
                    if (isConnected) {
                        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                            Dbug.e(TAG, "networkType is not TYPE_WIFI");
                            mWifiHelper.notifyWifiError(61169);
                            return;
                        }
                        // Connection details come from WifiHelper rather than from the broadcast's
                        // extras.
                        WifiInfo tempWifiInfo = mWifiHelper.getWifiConnectionInfo();
                        LogUtils.e(TAG, "NETWORK_STATE_CHANGED_ACTION-----通知主页面去连接");
                        mWifiHelper.notifyWifiConnect(tempWifiInfo);
                    }
                    break;
                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    int supplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                    Dbug.i(TAG, "supplicantError=" + supplicantError + ", state=" + state);

                    // Only an authentication failure on disconnect triggers this; other supplicant
                    // changes are just logged.
                    if (SupplicantState.DISCONNECTED.equals(state) && supplicantError == WifiManager.ERROR_AUTHENTICATING) {
                        mWifiHelper.notifyWifiError(61171);

                        // remove saved network
                        String currentWifiSSID = PreferencesHelper.getSharedPreferences(mApplication).getString("current_wifi_ssid", null);
                        if (!TextUtils.isEmpty(currentWifiSSID)) {
                            // Forgets the saved network, its per-SSID preference entry and the
                            // current-SSID key, so nothing stays stored here for that SSID.
                            mWifiHelper.removeSavedNetWork(currentWifiSSID);
                            PreferencesHelper.remove(mApplication, currentWifiSSID);
                            PreferencesHelper.remove(mApplication, "current_wifi_ssid");
                        }
                    }
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // Starts at 0 and is passed as the type to check, then reused to hold the
                    // chosen error code.
                    int networkType = 0;
                    // This connectivity broadcast is sticky and is delivered once on
                    // registration, whatever the network. The first one each receiver sees is
                    // therefore not posted as a WiFiChangeEvent.
                    boolean first = mIsFirst;
                    mIsFirst = false;
                    // With Wi-Fi off, the error code depends on whether WifiHelper reports type 0
                    // as connected, and any open client connection is closed.
                    if (!mWifiHelper.isWifiOpen()) {
                        if (!WifiHelper.isNetWorkConnectedType(mApplication, networkType)) {
                            networkType = 61172;
                        } else {
                            networkType = 61169;
                        }
                        mWifiHelper.notifyWifiError(networkType);
                        LogUtils.e("wifi 未连接");
                        if (ClientManager.getClient().isConnected()) {
                            ClientManager.getClient().close();
                        }
                    } else {
                        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                        NetworkInfo info = null;
                        if (connectivityManager != null) {
                            info = connectivityManager.getActiveNetworkInfo();
                        }
                        if (info != null) {
                            LogUtils.e("netinfo=" + info.toString());
                        }

                        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                            // The first broadcast per receiver posts no event but still goes on to
                            // the connect notification below.
                            if (!first) {
                                EventBus.getDefault().post(new WiFiChangeEvent());
                            }

                            WifiInfo tempWifiInfo = mWifiHelper.getWifiConnectionInfo();
                            // Without connection info the handler stops here and skips the connect
                            // notification.
                            if (tempWifiInfo == null) {
                                return;
                            }
                            Dbug.i(TAG, "Have Wifi Connection:" + tempWifiInfo.getSSID());

                            long nowMillis = System.currentTimeMillis();
                            // Debounce shared by every receiver through the static before.
                            // Example: a notify at 1000 ms means a broadcast at 1200 ms is dropped
                            // (200 ≤ 300) and one at 1400 ms passes (400). before moves only when
                            // a notification is sent.
                            if ((nowMillis - before) > 300) {
                                before = nowMillis;
                                LogUtils.e(TAG, toString() + "NETWORK_STATE_CHANGED_ACTION---33333--通知主页面去连接==" + tempWifiInfo.getSSID() + "==" + info.toString());
                                mWifiHelper.notifyWifiConnect(tempWifiInfo);
                            }
                        } else {
                            // If the active network is missing or not Wi-Fi while Wi-Fi is on, the
                            // broadcast is only logged.
                            String ssid = mWifiHelper.getCurrentConnectedSsid();
                            boolean connected = ClientManager.getClient().isConnected();
                            Log.e(TAG, "info=" + ssid);
                            LogUtils.e(TAG, connected + "Don't have Wifi Connection ssid=" + ssid);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Makes the same decision as the connectivity branch, but on demand: no first-broadcast skip,
     * no debounce and no WiFiChangeEvent. It also starts CommunicationService before checking the
     * network.
     */
    public static void tryToConnectDevice() {
        if (!mWifiHelper.isWifiOpen()) {
            int networkType = 0;
            if (!WifiHelper.isNetWorkConnectedType(mApplication, networkType)) {
                networkType = 61172;
            } else {
                networkType = 61169;
            }
            mWifiHelper.notifyWifiError(networkType);
        } else {
            // 保证CommunicationService是一直在跑着的...

            mApplication.startService(new Intent(mApplication, CommunicationService.class));
            ConnectivityManager connectivityManager = (ConnectivityManager) mApplication.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = null;
            if (connectivityManager != null) {
                info = connectivityManager.getActiveNetworkInfo();
            }
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiInfo tempWifiInfo = mWifiHelper.getWifiConnectionInfo();
                if (tempWifiInfo == null) {
                    return;
                }
                // 通知主页面去连接
                Dbug.i(TAG, "tryToConnectDevice:" + tempWifiInfo.getSSID());
                mWifiHelper.notifyWifiConnect(tempWifiInfo);
            } else {
                Dbug.e(TAG, "tryToConnectDevice: No Wifi Connection");
            }
        }
    }

    /**
     * Time in milliseconds of the last connect notification sent by a receiver; static, so every
     * receiver instance shares it.
     */
    static long before;

    public void changeFragment(int container, Fragment fragment) {
        // Passes a null tag, so the fragment can be found by container id but not by tag.
        changeFragment(container, fragment, null);
    }

    public void changeFragment(int container, Fragment fragment, String tag) {
        // replace removes any fragment already in the container; commit runs asynchronously and
        // throws if the activity's state has already been saved.
        getSupportFragmentManager().beginTransaction().replace(container, fragment, tag).commit();
    }
}
