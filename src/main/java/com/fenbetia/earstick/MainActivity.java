/*
 * Drives the app's home screen around one Wi-Fi-connected device: it starts the connection,
 * watches it, and offers the device features once the link is up. Wi-Fi callbacks (onConnected,
 * onError), Wi-Fi Direct callbacks, local broadcasts and EventBus events all feed two shared
 * flags, mIsConnect and mEventConnect, and refreshUI turns those flags into the selected state of
 * the main buttons. Connecting always goes through connectDevice, which hands the IP to
 * CommunicationService. Delayed runnables on the application handler and messages on mHandler
 * recheck or retry the link, with stored preferences ("current_ip", "current_wifi_ssid",
 * "reconnect_type") choosing the target. A hidden tap counter can trigger a G-sensor command, and
 * another can trigger a firmware file upload.
 */
package com.fenbetia.earstick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.fenbetia.earstick.base.BaseActivity;
import com.fenbetia.earstick.bean.event.ConnectCreateEvent;
import com.fenbetia.earstick.bean.event.DeviceConnectEvent;
import com.fenbetia.earstick.interfaces.MyContants;
import com.fenbetia.earstick.interfaces.OnWifiCallBack;
import com.fenbetia.earstick.kotlin.PictureOrVideoActivity;
import com.fenbetia.earstick.service.CommunicationService;
import com.fenbetia.earstick.task.DeviceMediaListTask;
import com.fenbetia.earstick.task.TaskEngine;
import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.ui.dialog.NotifyDialog;
import com.fenbetia.earstick.update.UpdateManager;
import com.fenbetia.earstick.util.ActivityManager;
import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.FTPClientUtil;
import com.fenbetia.earstick.util.IWifiDirectListener;
import com.fenbetia.earstick.util.LangUtil;
import com.fenbetia.earstick.util.LogUtils;
import com.fenbetia.earstick.util.PackageUtils;
import com.fenbetia.earstick.util.PreferencesHelper;
import com.fenbetia.earstick.util.SoundPoolHelper;
import com.fenbetia.earstick.util.Sp;
import com.fenbetia.earstick.util.StringHelper;
import com.fenbetia.earstick.util.ToastUtil;
import com.fenbetia.earstick.util.WifiHelper;
import com.fenbetia.earstick.util.WifiP2pHelper;
import com.fenbetia.earstick.widget.PopupMenuWifi;
import com.fenbetia.earstick.widget.PopupMenuEarSelect;
import com.fenbetia.earstick.widget.draw.AngleHelper;
import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.utils.Constants;

import java.io.File;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主页面
 */

public class MainActivity extends BaseActivity implements OnWifiCallBack {
    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    String tag = getClass().getSimpleName();

    /**
     * What values for mHandler: 0 runs one reconnect attempt, 1 gives up and shows the timeout
     * dialog, and 2 is read but causes no action.
     */
    private static final int MSG_RECONNECTION_DEVICE = 0;
    private static final int MSG_STOP_RECONNECTION_DEVICE = 1;
    private static final int MSG_SWITCH_TABS = 2;


    /**
     * Window in milliseconds within which a second back press closes the screen; mBackPressedTimes
     * holds the time of the last first press.
     */
    private static final int TIME_INTERVAL = 2000;
    private long mBackPressedTimes;

    private PopupMenuEarSelect popupMenuEarSelect;
    /**
     * Number of reconnect messages handled since the last reset; it goes back to 0 on stop or on a
     * fresh onConnected.
     */
    private int reConnectNum;
    /**
     * True only while the handler is in a reconnect attempt; the Wi-Fi Direct listener acts on
     * peer and group changes only while it is set.
     */
    private boolean isReConnectDev = false;
    private NotifyDialog reconnectionDialog;
    private NotifyDialog connectingDialog;
    private NotifyDialog openWifiDialog;
    private NotifyDialog mAskWiFiSettingDialog;
    private WifiP2pHelper mWifiP2pHelper;

    private DeviceMediaListTask mDeviceMediaListTask;
    private ActivityManager mActivityManager;
    /**
     * Bound to the main looper, so reconnect steps and dialog calls run on the UI thread whoever
     * sends the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Each message counts one attempt before the limit is checked, so from 0 the first
                // two messages (count 1 and 2) try to connect and the third (count 3) stops; with
                // Wi-Fi off it only asks the user to turn Wi-Fi on and does not count.
                case MSG_RECONNECTION_DEVICE:
                    if (mWifiHelper.isWifiOpen()) {
                        Dbug.i(tag, "reconnecting reConnectNum=" + reConnectNum);
                        reConnectNum++;
                        if (reConnectNum < 3) {
                            SharedPreferences sp = PreferencesHelper.getSharedPreferences(getApplicationContext());
                            final String ip = sp.getString("current_ip", null);
                            if (!TextUtils.isEmpty(ip)) {
                                isReConnectDev = true;
                                showConnectingDialog();
                                // With reconnect_type 1 the stored IP is not used and the attempt
                                // goes straight to the stop path; any other value, including the
                                // default 0, connects to the stored IP.
                                int reconnectType = sp.getInt("reconnect_type", 0);
                                Dbug.i(tag, "reconnectType=" + reconnectType + ", ip=" + ip);
                                if (reconnectType == 1) {
                                    mHandler.sendEmptyMessage(MSG_STOP_RECONNECTION_DEVICE);
                                } else {
                                    connectDevice(ip);
                                }
                            } else {
                                mHandler.sendEmptyMessage(MSG_STOP_RECONNECTION_DEVICE);
                            }
                        } else {
                            Dbug.i(tag, "stop reconnect ");
                            mHandler.sendEmptyMessage(MSG_STOP_RECONNECTION_DEVICE);
                        }
                    } else {
                        showOpenWifiDialog();
                    }
                    break;
                // Gives up on reconnecting: it drops pending retries, resets the counter and flag,
                // removes the stored device SSID and IP so they are not reused, calls switchWifi,
                // closes the progress dialog and shows the timeout dialog.
                case MSG_STOP_RECONNECTION_DEVICE:
                    Dbug.w(tag, "STOP RECONNECTION_DEVICE");
                    mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                    reConnectNum = 0;
                    isReConnectDev = false;
                    removeDeviceWifiMsg();
                    mApplication.switchWifi();
                    dismissWaitingDialog();
                    showReconnectionDialog();
                    break;
                case MSG_SWITCH_TABS:
                    int firstIndex = msg.arg1;
                    break;
            }
        }
    };
    private boolean mEventConnect;
    private TextView mWifiName;

    /**
     * Called on the main thread when the connection layer reports a device link change; on connect
     * it also saves the current formatted SSID under MyContants.WIFI, which scanWifiInfo later
     * looks for.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ConnectEvent(DeviceConnectEvent event) {
        // Both flags are set from the event. refreshUI enables the buttons only when both are true.
        mEventConnect = event.isConnect;
        mIsConnect = event.isConnect;
        if (event.isConnect) {

            Sp.setString(MyContants.WIFI, WifiHelper.formatSSID(mWifiHelper.getWifiConnectionInfo().getSSID()));
            LogUtils.e(mIsConnect + "ConnectEvent已经成功连接上了ConnectEvent" + mEventConnect);
        }
        mTVConn.setSelected(event.isConnect);
        // Every visual property of the connection label (selection, background, text, colour)
        // comes from the same isConnect value, so the label always shows one state.
        mTVConn.setBackground(event.isConnect ? getResources().getDrawable(R.drawable.shape_yellow) : getResources().getDrawable(R.drawable.shape_gray2));
        mTVConn.setText(StringHelper.getString(event.isConnect ? R.string.conn_wifi_text : R.string.conn_wifi_text_no));
        mTVConn.setTextColor(event.isConnect ? getResources().getColor(R.color.colorAccent) : getResources().getColor(R.color.app_color));
        refreshUI();
    }

    /**
     * 收到连接创建事件后延时检查连接状态
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ConnectCreateEvent(ConnectCreateEvent event) {
        LogUtils.e("接收到连接事件,5S后检查");
        // Removing before posting keeps a single pending check, so repeated events push the check
        // 3000 ms past the latest one.
        MainApplication.getApplication().mHandler.removeCallbacks(mDisRunnable);
        MainApplication.getApplication().mHandler.postDelayed(mDisRunnable, 3000);
    }

    private boolean mOnResume;

    /**
     * Runs when the phone joins a Wi-Fi network, and also from mDisRunnable and
     * mSysTimeOutRunnable with the current info; it decides whether to start a device connection
     * and with which IP.
     */
    @Override
    public void onConnected(WifiInfo info) {
        LogUtils.w("连接wifi=" + info.getSSID());
        long now = System.currentTimeMillis();
        // before is static and only updated once the SSID filter below is passed, so two calls 150
        // ms apart both passing the filter run only the first; a call 250 ms later runs again.
        if (now - before < 200) {
            LogUtils.e("连接过快不去连接");
            return;
        }
        // isCloseDevice makes the next call a one-shot skip and is cleared here, so the call after
        // that is handled normally.
        if (MainApplication.getApplication().isCloseDevice) {
            MainApplication.getApplication().isCloseDevice = false;
            LogUtils.w(ssid + "不去连接 设备已关机wifi=" + info.getSSID());
            return;
        }
        ssid = WifiHelper.formatSSID(info.getSSID());
        // A named network that is not the device's (its SSID doesn't start with
        // MyContants.WIFI_NAME) marks the app disconnected and stops; an empty SSID or the raw
        // "<unknown ssid>" value still goes on to the connect step.
        if (!TextUtils.isEmpty(ssid) && !ssid.startsWith(MyContants.WIFI_NAME) && !info.getSSID().equals("<unknown ssid>")) {
            mIsConnect = false;
            refreshUI();
            LogUtils.w(ssid + "不去连接wifi=" + info.getSSID());
            return;
        }
        before = now;

        int deviceState = ClientManager.getClient().getState();
        boolean isConnected = ClientManager.getClient().isConnected();
        LogUtils.w(tag, deviceState + "==onConnected: SSID=" + ssid + ", isConnected=" + isConnected);
        // 2: 正在连接中
        if (deviceState == Constants.DEVICE_STATE_CONNECTING) {
            Dbug.w(tag, "DEVICE_STATE_CONNECTING: it is connecting");
            return;
        }

        isReConnectDev = false;
        reConnectNum = 0;
        String ip = PreferencesHelper.getSharedPreferences(mApplication).getString("current_ip", null);
        boolean isUserOperation = PreferencesHelper.getSharedPreferences(mApplication).getBoolean("user_operation", false);
        LogUtils.w(tag, "ip=" + ip + ", isUserOperation= " + isUserOperation);
        // With no stored IP the user_operation flag is cleared and the network's gateway address
        // is used as the device IP; otherwise the stored IP is reused.
        if (TextUtils.isEmpty(ip)) {
            PreferencesHelper.putBooleanValue(mApplication, "user_operation", false);
            ip = mWifiHelper.getGateWay(mApplication);
            connectDevice(ip);
        } else {
            connectDevice(ip);
        }
        dismissWaitingDialog();
    }

    static long before;
    String ssid;

    /**
     * Any error marks the app disconnected first; only the three codes below get extra handling
     * and other codes just log.
     */
    @Override
    public void onError(int errCode) {
        Dbug.e(tag, "onError >>> errCode = " + errCode);
        mIsConnect = false;
        switch (errCode) {
            // The log labels this code as a password mismatch. It counts only when the stored SSID
            // contains WIFI_PREFIX: the first error shows a toast (count 1), the second opens the
            // Wi-Fi settings prompt and resets the count to 0.
            case 61171:
                String ssid = PreferencesHelper.getSharedPreferences(getApplicationContext()).getString("current_wifi_ssid", "");
                Dbug.w(tag, "ERROR_WIFI_PWD_NOT_MATCH: ssid=" + ssid);
                if (ssid.contains(WIFI_PREFIX)) {
                    mPwdErrorCount++;
                    Dbug.i(tag, "mPwdErrorCount=" + mPwdErrorCount);
                    if (mPwdErrorCount >= 2) {
                        mPwdErrorCount = 0;
                        showAskWiFiSettingDialog();
                    } else {
                        ToastUtil.showToastShort(getString(R.string.connection_failed));
                    }
                }
                break;
            case 61172:
                Dbug.e(tag, "Wi-Fi is disable !!");
                break;
            // Tries again only if the active network's extra info contains WIFI_PREFIX and the
            // network is fully connected, using the gateway as device IP; a null
            // ConnectivityManager or no active network means nothing is done.
            case 61173:
                ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = null;
                if (connectivityManager != null) {
                    activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                }
                if (activeNetworkInfo != null) {
                    String extraInfo = activeNetworkInfo.getExtraInfo();
                    Dbug.e(tag, "getExtraInfo=" + extraInfo + ", " + activeNetworkInfo.getDetailedState());
                    if (!TextUtils.isEmpty(extraInfo) && extraInfo.contains(WIFI_PREFIX) && activeNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        connectDevice(mWifiHelper.getGateWay(mApplication));
                    } else {
                        Dbug.e(tag, "getExtraInfo is null");
                    }
                }
                break;
        }
    }

    private void switchToDeviceList() {
        LogUtils.w("选择设备???");
    }

    /**
     * Built once and reused; onStop clears it so the next call builds a new one. Confirm opens the
     * system Wi-Fi settings and cancel only closes it.
     */
    private void showAskWiFiSettingDialog() {
        if (mAskWiFiSettingDialog == null) {
            mAskWiFiSettingDialog = new NotifyDialog.Builder(this)
                    .setTitle(R.string.dialog_tips)
                    .setMessage(R.string.connect_device_in_wlan)
                    .setNegativeButton(R.string.dialog_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    })
                    .setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    })
                    .create();
        }
        if (!mAskWiFiSettingDialog.isShowing()) {
            mAskWiFiSettingDialog.show(getSupportFragmentManager(), "AskWiFiSettingDialog");
        }
    }

    /**
     * 接收设备连接相关广播
     */
    private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        // Registered on the application context in onCreate for exactly the seven actions below
        // and unregistered in onDestroy; with a null context, null intent or empty action it
        // returns at once.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) return;
            final String action = intent.getAction();
            LogUtils.w("action=" + action);
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                case "com.jieli.dv.running2_tf_status":
                    LogUtils.e("状态获取=");
                    boolean status = intent.getBooleanExtra("tf_status", false);
                    if (status) {
                        getString(R.string.connection_success);

                    } else {
                        getString(R.string.connection_success);

                    }
                    break;
                // On timeout the UI is marked disconnected and a reconnect through
                // mSysTimeOutRunnable is scheduled 3000 ms later, replacing any earlier pending
                // one.
                case "com.jieli.dv.running2_connection_timeout":
                    LogUtils.w("连接超时");
                    mIsConnect = false;
                    refreshUI();
                    MainApplication.getApplication().mHandler.removeCallbacks(mSysTimeOutRunnable);
                    MainApplication.getApplication().mHandler.postDelayed(mSysTimeOutRunnable, 3000);

                    break;
                // A control link is up but access is not yet confirmed, so mDisRunnable is armed
                // as a 3000 ms watchdog; only an allowed dev_access broadcast removes it,
                // otherwise the client is closed and the connection restarted. Reconnect retries
                // are cancelled here.
                case "com.jieli.dv.running2_ctp_connected":
                    LogUtils.w(tag, "切换  ACTION_CTP_CONNECTED 可能没有连接上的");
                    MainApplication.getApplication().mHandler.removeCallbacks(mDisRunnable);
                    MainApplication.getApplication().mHandler.postDelayed(mDisRunnable, 3000);
                    mHandler.removeMessages(MSG_STOP_RECONNECTION_DEVICE);
                    mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                    dismissReconnectionDialog();
                    mIsConnect = true;
                    refreshUI();
                    break;

                // allow_access decides the flag; when allowed both pending watchdog runnables are
                // cancelled, when refused the user is told and switchWifi is called.
                case "com.jieli.dv.running2_dev_access":
                    boolean isAllow = intent.getBooleanExtra("allow_access", false);
                    LogUtils.w(tag, "切换 isAllow : " + isAllow);
                    mIsConnect = isAllow;
                    if (isAllow) {
                        LogUtils.e(tag, "清除连接事件切换 isAllow : " + isAllow);

                        MainApplication.getApplication().mHandler.removeCallbacks(mSysTimeOutRunnable);
                        MainApplication.getApplication().mHandler.removeCallbacks(mDisRunnable);
                        connected();
                    } else {
                        ToastUtil.showToastShort(getString(R.string.dev_refused_access));
                        mApplication.switchWifi();
                    }
                    refreshUI();
                    break;
                case "com.jieli.dv.running2_account_change":
                    ClientManager.getClient().close();
                    switchToDeviceList();
                    mIsConnect = false;
                    refreshUI();
                    break;
                // After a missed heartbeat the client is closed and a reconnect is tried almost at
                // once (100 ms) through mDisRunnable.
                case "com.jieli.dv.running2_heartbeat_timeout":
                    ClientManager.getClient().close();
                    mIsConnect = false;
                    refreshUI();
                    MainApplication.getApplication().mHandler.removeCallbacks(mDisRunnable);
                    MainApplication.getApplication().mHandler.postDelayed(mDisRunnable, 100);

                    break;
                case "com.jieli.dv.running2_language_change":
                    initUI();
                    break;
            }
        }
    };
    /**
     * Forces a fresh connection: it closes the shared client, then runs onConnected with the
     * current Wi-Fi info, which may still skip when the 200 ms debounce or the SSID filter
     * applies.
     */
    Runnable mDisRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.e("切换", "------  <unknown ssid>       mDisRunnable       ----");
            ClientManager.getClient().close();
            MainActivity.this.onConnected(mWifiHelper.getWifiConnectionInfo());
        }
    };
    // 连接超时后,仅在页面可见时重新发起连接
    Runnable mSysTimeOutRunnable = new Runnable() {
        // mOnResume is cleared after one run, so a later timeout does nothing until onResume sets
        // it again; a client that is still connected is not closed but onConnected still runs.
        @Override
        public void run() {
            boolean connected = ClientManager.getClient().isConnected();
            if (!mOnResume) {
                LogUtils.e("切换", connected + "超时      mDisRunnable mOnResumemOnResume      ----" + mOnResume);
                return;
            }
            LogUtils.e("切换", connected + "超时      mDisRunnable       ----");
            if (!connected) {
                ClientManager.getClient().close();
            }

            MainActivity.this.onConnected(mWifiHelper.getWifiConnectionInfo());
            mOnResume = false;
        }
    };

    /**
     * Wi-Fi Direct callbacks; all of them except a state change act only while a reconnect attempt
     * is in progress.
     */
    private IWifiDirectListener mIWifiDirectListener = new IWifiDirectListener() {
        @Override
        public void onCallP2pStateChanged(int state) {
            if (state != WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                mHandler.sendEmptyMessage(MSG_STOP_RECONNECTION_DEVICE);
            }
        }

        @Override
        public void onCallP2pPeersChanged(List<WifiP2pDevice> deviceList) {
            // Only in search mode 0 and while reconnecting does it look for the peer whose device
            // name equals the stored SSID; a missing stored SSID ends reconnecting at once.
            if (deviceList != null && mApplication.getSearchMode() == 0 && deviceList.size() > 0) {
                if (isReConnectDev) {
                    SharedPreferences sp = PreferencesHelper.getSharedPreferences(mApplication);
                    WifiP2pDevice connectDevice = null;
                    String currentWifiSSID = sp.getString("current_wifi_ssid", null);
                    if (TextUtils.isEmpty(currentWifiSSID)) {
                        mHandler.sendEmptyMessage(MSG_STOP_RECONNECTION_DEVICE);
                        return;
                    }
                    for (WifiP2pDevice device : deviceList) {
                        if (currentWifiSSID.equals(device.deviceName)) {
                            connectDevice = device;
                            break;
                        }
                    }
                    if (connectDevice != null) {
                        mWifiP2pHelper.connectP2pDevice(connectDevice, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                Dbug.i(tag, "-onCallP2pPeersChanged- connectP2pDevice ok.");
                            }

                            @Override
                            public void onFailure(int reason) {
                                // A failed peer connect queues another reconnect message 100 ms
                                // later, which counts toward the three-attempt limit.
                                LogUtils.e("wifi 重连 MSG_RECONNECTION_DEVICE");
                                mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                                mHandler.sendEmptyMessageDelayed(MSG_RECONNECTION_DEVICE, 100);
                            }
                        });
                    }
                }
            }
            // While reconnecting, each peer list change also queues the next attempt after 100 ms,
            // so the attempt count keeps climbing until a connection cancels it or the limit stops
            // it.
            if (isReConnectDev) {

                mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                LogUtils.e("wifi 重连 MSG_RECONNECTION_DEVICE");
                mHandler.sendEmptyMessageDelayed(MSG_RECONNECTION_DEVICE, 100);

            }

        }

        @Override
        public void onCallP2pConnectionChanged(WifiP2pInfo p2pInfo) {
            if (p2pInfo != null) {
                Dbug.i(tag, "-onCallP2pConnectionChanged- : " + p2pInfo);
                // Once a group is formed and isWifiDirectGO() is true, the group owner address is
                // used as the device IP, but only if the client is not already connected.
                if (isReConnectDev && mApplication.isWifiDirectGO()) {
                    if (p2pInfo.groupFormed) {
                        InetAddress groupOwnerAddress = p2pInfo.groupOwnerAddress;
                        if (groupOwnerAddress != null && !ClientManager.getClient().isConnected()) {
                            connectDevice(groupOwnerAddress.getHostAddress());
                        }
                    }
                }
            }
        }

        @Override
        public void onCallP2pDeviceChanged(WifiP2pDevice device) {

        }
    };
    /**
     * Receives upload progress and result messages from the upload thread and shows each as a
     * toast; returning false lets the Handler's own handleMessage run as well.
     */
    private Handler mUpgradeHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            LogUtils.e("升级=" + msg.what);
            switch (msg.what) {

                // 上传进度
                case FTPClientUtil.MSG_UPLOAD_PROGRESS:
                    ToastUtil.showToastLong("进度" + msg.arg1);

                    break;

                case MSG_UPLOAD_FINISH:
                    ToastUtil.showToastLong("上传完成");
                    break;

                case MSG_UPLOAD_FAILED:
                    ToastUtil.showToastLong("上传失败");
                    break;
            }
            return false;
        }
    });

    /**
     * Result codes for the upload thread, at 256 and above so they stay apart from the small codes
     * used for progress.
     */
    private static final int MSG_UPLOAD_FINISH = 256;
    private static final int MSG_UPLOAD_FAILED = 257;
    /**
     * Tap counters for the two hidden actions; they are never reset, so the action fires on every
     * eighth tap (8, 16, 24...).
     */
    private int mUpgradeTapCount;
    private int mGsensorTapCount;
    /**
     * Password-mismatch errors seen since the last prompt; reset to 0 when the prompt is shown.
     */
    private int mPwdErrorCount;

    /**
     * Sets up the screen, subscribes to events and connection callbacks, then checks for an app
     * update; anything the update check throws is only printed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dbug.i(tag, "main activity running....");
        SoundPoolHelper.getInstance().init();
        mActivityManager = ActivityManager.getInstance();
        mDeviceMediaListTask = DeviceMediaListTask.getInstance();
        setContentView(R.layout.activity_main_welcome2);
        // Registration comes before the broadcast and Wi-Fi callbacks are added, so connection
        // events are not missed once those start arriving.
        EventBus.getDefault().register(this);
        initUI();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Stores the screen width less 2 pixels; for a 1080-pixel wide display the application
        // gets 1078.
        MainApplication.getApplication().setScreen(dm.widthPixels - 2);
        //注册广播
        IntentFilter filter = new IntentFilter("com.jieli.dv.running2_tf_status");
        filter.addAction("com.jieli.dv.running2_connection_timeout");
        filter.addAction("com.jieli.dv.running2_ctp_connected");
        filter.addAction("com.jieli.dv.running2_dev_access");
        filter.addAction("com.jieli.dv.running2_account_change");
        filter.addAction("com.jieli.dv.running2_language_change");
        filter.addAction("com.jieli.dv.running2_heartbeat_timeout");
        // From Android 13 a dynamic receiver must declare its exported state; NOT_EXPORTED keeps
        // outside apps from delivering these actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(mainReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(mainReceiver, filter);
        }
        mWifiHelper.registerOnWifiCallback(this);
        mWifiP2pHelper = WifiP2pHelper.getInstance(this);
        mWifiP2pHelper.registerWifiDirectListener(mIWifiDirectListener);

        try {
            new UpdateManager(mContext).checkUpdate(false, MyContants.UPDATEAPP_PATH);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the two flags into UI state: any false flag deselects the three buttons and closes the
     * ear-select popup.
     */
    void refreshUI() {
        if (!mIsConnect || !mEventConnect) {
            mWifi2.setSelected(false);
            mWifiState.setSelected(false);
            mWifiStart.setSelected(false);
            if (popupMenuEarSelect != null) {
                popupMenuEarSelect.dismiss();
            }

        } else {

            mWifi2.setSelected(true);
            mWifiState.setSelected(true);
            mWifiStart.setSelected(true);
        }
        // A lost link also clears mEventConnect, so a later broadcast that sets only mIsConnect
        // does not enable the buttons until a new DeviceConnectEvent arrives.
        if (!mIsConnect) {
            mEventConnect = false;
            mTVConn.setSelected(false);
            mTVConn.setText(StringHelper.getString(R.string.conn_wifi_text_no));

        }
    }

    private TextView mTVConn;
    private View mWifi2;
    private View mWifiState;
    private View mWifiStart;
    private View mllContent;


    /**
     * Looks up the views again on each call, so it also serves after a language change broadcast
     * and onNewIntent.
     */
    private void initUI() {
        mWifiState = findViewById(R.id.welcome_wifi_1);
        mWifiStart = findViewById(R.id.welcome_start);
        mWifiName = findViewById(R.id.welcome_wifi_name);
        mTVConn = findViewById(R.id.wifi_conn_text);
        mllContent = findViewById(R.id.ll);
        mWifi2 = findViewById(R.id.welcome_wifi_2);
        TextView tv_red_ja = findViewById(R.id.tv_red_ja);
        // Only for device language code "3" is the tv_red_ja text turned red.
        if (LangUtil.getDeviceLanguageCode().equals("3")) {
            tv_red_ja.setTextColor(Color.RED);
        }


        findViewById(R.id.iv_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, UserInfoActivity.class);
                intent.putExtra("protocol_url", "file:///android_asset/usetips.html");
                startActivity(intent);
            }
        });
    }


    /**
     * Click handler, presumably wired from the layout; the album, protocol pages and version check
     * work at any time, while the G-sensor, start and Wi-Fi status actions need mEventConnect.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.TextView_description_yhxy:
                Intent intent = new Intent(mContext, UserInfoActivity.class);
                intent.putExtra("protocol_url", "file:///android_asset/agreement.html");
                startActivity(intent);
                break;
            case R.id.TextView_description_yszc:
                intent = new Intent(mContext, UserInfoActivity.class);
                intent.putExtra("protocol_url", "file:///android_asset/driving_recorder_app_privacy_policy.html");
                startActivity(intent);
                break;


            case R.id.weiview_ssid:
                // The return comes before the counter, so taps made while disconnected do not
                // count toward the eighth tap.
                if (!mEventConnect) {
                    return;
                }
                // 连续点击 8 次触发 G-sensor 校正
                mGsensorTapCount++;
                if (mGsensorTapCount % 8 == 0) {


                    LogUtils.e("触发 Gensor校正 ");
                    tryToGensor(ClientManager.getClient(), new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            // The command counts as sent only when the response code is 1; any
                            // other code shows the failure toast.
                            if (code == 1) {
                                ToastUtil.showToastShort("Gensor校正指令发送成功");
                            } else {
                                ToastUtil.showToastShort("Gensor校正指令发送失败");
                            }
                        }
                    });

                }

                break;
            //相册
            case R.id.welcome_album:
                startActivity(new Intent(mContext, PictureOrVideoActivity.class));
                break;
            case R.id.welcome_start:
                if (!mEventConnect) {
                    return;
                }

                // A new popup is made on each tap; the left choice passes false and the right
                // choice passes true to AngleHelper before opening VideoMainActivity.
                popupMenuEarSelect = new PopupMenuEarSelect(mContext);
                popupMenuEarSelect.setOnPopItemClickListener(new PopupMenuEarSelect.OnPopItemClickListener() {
                    @Override
                    public void left() {
                        AngleHelper.getInstance().isReversal(false);
                        startActivity(new Intent(MainActivity.this, VideoMainActivity.class));
                    }

                    @Override
                    public void right() {
                        AngleHelper.getInstance().isReversal(true);
                        startActivity(new Intent(MainActivity.this, VideoMainActivity.class));
                    }

                });
                popupMenuEarSelect.showAsUp(mllContent);
                break;

            case R.id.welcome_version:

                ToastUtil.showToastLong(StringHelper.getString(R.string.soft_update_no) + PackageUtils.getVersionName(mContext));
                try {
                    new UpdateManager(mContext).checkUpdate(false, MyContants.UPDATEAPP_PATH);
                } catch (
                        Exception e) {
                    e.printStackTrace();
                }
                break;

            //wifi状态
            case R.id.welcome_wifi_1:
                if (!mEventConnect) {
                    return;
                }
                // 连续点击 8 次触发固件升级
                mUpgradeTapCount++;
                // The eighth, sixteenth and so on tap starts a firmware upload from the file found
                // on the external storage root.
                if (mUpgradeTapCount % 8 == 0) {
                    ToastUtil.showToastLong("触发升级");
                    String rootPath = Environment.getExternalStorageDirectory().getPath();

                    File rootDir = new File(rootPath);

                    File[] files = rootDir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {


                            return name.startsWith("JL_OTA");
                        }
                    });
                    if (files == null || files.length == 0) {

                        ToastUtil.showToastLong("请在手机根目录放置JL_OTA.bfu 文件");
                        return;
                    }
                    List<File> list = new ArrayList<>();
                    for (File otaFile : files) {
                        list.add(otaFile);
                    }
                    // 按文件名倒序,取最新的升级文件
                    Collections.sort(list, new Comparator<File>() {
                        @Override
                        public int compare(File first, File second) {
                            return second.getName().compareTo(first.getName());
                        }
                    });
                    String path = rootPath + "/" + list.get(0).getName();
                    onSelected(path);

                }
                break;
            case R.id.welcome_wifi_2:
                // The button is selected only while connected, so the Wi-Fi settings menu appears
                // only when no device is connected.
                if (mWifi2.isSelected()) return;
                PopupMenuWifi menu = new PopupMenuWifi(mContext);
                menu.setOnPopItemClickListener(new PopupMenuWifi.OnPopItemClickListener() {
                    @Override
                    public void go_to_wifi() {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

                    }

                    @Override
                    public void cancel() {

                    }
                });
                menu.showAsUp(mllContent);

                break;


        }
    }

    @Override
    public void onBackPressed() {
        // First press at time t stores t and shows a toast; a second press before t + 2000 ms
        // closes the screen, a later one starts the window again.
        if (mBackPressedTimes + TIME_INTERVAL > System.currentTimeMillis()) {
            Dbug.e(tag, "onBackPressed");
            finish();
        } else {
            ToastUtil.showToastShort(getString(R.string.double_tap_to_exit));
            mBackPressedTimes = System.currentTimeMillis();
        }
    }

    /**
     * The settings prompt is closed and dropped when the screen stops, so the next call to
     * showAskWiFiSettingDialog builds a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mAskWiFiSettingDialog != null && mAskWiFiSettingDialog.isShowing()) {
            mAskWiFiSettingDialog.dismiss();
            mAskWiFiSettingDialog = null;
        }
    }

    /**
     * Tears down in order: pending callbacks, event and Wi-Fi listeners, the service, dialogs,
     * stored device data, the broadcast receiver and background tasks, and calls super last.
     */
    @Override
    protected void onDestroy() {
        // A null token removes every callback and message on the application handler, not only the
        // ones this screen posted.
        MainApplication.getApplication().mHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mWifiP2pHelper != null) {
            mWifiP2pHelper.release();
            mWifiP2pHelper = null;
        }
        // Stored device SSID and IP are also removed below, so the next launch will not reconnect
        // to the same device from preferences.
        mApplication.switchWifi();
        stopService(new Intent(this, CommunicationService.class));
        releaseUI();

        removeDeviceWifiMsg();
        getApplicationContext().unregisterReceiver(mainReceiver);
        mWifiHelper.unregisterOnWifiCallback(this);
        if (mDeviceMediaListTask != null) {
            mDeviceMediaListTask.quit();
        }
        TaskEngine.INSTANCE.stop();
        SoundPoolHelper.getInstance().release();
        super.onDestroy();

    }

    /**
     * setIntent makes getIntent return the new intent; the views are then looked up again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initUI();
    }

    private void releaseUI() {
        dismissReconnectionDialog();
        dismissWaitingDialog();
        System.gc();
    }

    /**
     * scanWifiInfo runs only when first is true and clears it first, so it runs at most once per
     * true value; mOnResume allows a timeout reconnect while visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (first) {
            first = false;


            scanWifiInfo();

        }
        mOnResume = true;
    }

    /**
     * Clearing mOnResume makes mSysTimeOutRunnable skip its reconnect while the screen is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mOnResume = false;
        if (popupMenuEarSelect != null)
            popupMenuEarSelect.dismiss();
    }


    /**
     * Single entry for connecting: starts CommunicationService with the IP and command 1.
     */
    public void connectDevice(String ip) {
        LogUtils.w("ip=22222222222222222" + ip);
        Intent service = new Intent(mApplication, CommunicationService.class);
        service.putExtra("device_ip", ip);
        service.putExtra("service_command", 1);
        startService(service);

        // When the client says it is connected but no DeviceConnectEvent confirmed it, the two
        // views disagree, so mDisRunnable is posted to close and reconnect.
        if (ClientManager.getClient().isConnected() && !mEventConnect) {
            LogUtils.e("状态不统一从新连接");
            MainApplication.getApplication().mHandler.post(mDisRunnable);
        }
    }

    private void connected() {
        Dbug.i(tag, "Third, connect device success...");
        LogUtils.w("已经连接上了");
    }

    /**
     * Gate for the one-time Wi-Fi scan in onResume.
     */
    private boolean first = false;

    /**
     * Shown on the top activity's fragment manager so it appears over whatever screen is in front;
     * exit closes every activity, confirm turns Wi-Fi on and queues a reconnect in 100 ms.
     */
    private void showOpenWifiDialog() {
        if (openWifiDialog == null) {
            openWifiDialog = new NotifyDialog.Builder(this)
                    .setTitle(R.string.dialog_tips)
                    .setMessage(R.string.open_wifi)
                    .setNegativeButton(R.string.dialog_exit, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActivityManager.popAllActivity();

                        }
                    })
                    .setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WifiHelper.getInstance(getApplicationContext()).openWifi();
                            mHandler.removeMessages(MSG_RECONNECTION_DEVICE);
                            mHandler.sendEmptyMessageDelayed(MSG_RECONNECTION_DEVICE, 100);
                        }
                    })
                    .create();
        }
        // Not shown when already visible or when no activity is on top.
        if (!openWifiDialog.isShowing() && mActivityManager.getTopActivity() != null) {
            openWifiDialog.show(mActivityManager.getTopActivity().getSupportFragmentManager(), "re_open_wifi");
        }
    }

    /**
     * Built once and kept until dismissReconnectionDialog clears it; confirm returns to the main
     * activity alone.
     */
    private void showReconnectionDialog() {
        if (reconnectionDialog == null) {
            reconnectionDialog = new NotifyDialog.Builder(this)
                    .setTitle(R.string.dialog_tips)
                    .setMessage(R.string.connection_timeout)
                    .setNeutralButton(R.string.dialog_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            mActivityManager.popActivityOnlyMain();
                            switchToDeviceList();
                        }
                    })
                    .create();
        }
        // Skips showing when the top activity is finishing, since a fragment transaction there may
        // fail.
        if (!reconnectionDialog.isShowing() && mActivityManager.getTopActivity() != null && !mActivityManager.getTopActivity().isFinishing()) {
            reconnectionDialog.show(mActivityManager.getTopActivity().getSupportFragmentManager(), "re_connection");
        }
    }


    /**
     * Drops the reference after closing, so the next show builds a new dialog.
     */
    private void dismissReconnectionDialog() {
        if (reconnectionDialog != null) {
            if (reconnectionDialog.isShowing()) {
                reconnectionDialog.dismiss();
            }
            reconnectionDialog = null;
        }
    }

    /**
     * A new progress dialog is built each time unless one is visible; it cannot be cancelled by
     * the user.
     */
    private void showConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            Dbug.i(tag, "It's show ConnectingDialog ");
            return;
        }
        connectingDialog = new NotifyDialog.Builder(this)
                .enableProgressBar(true)
                .setCancelable(false)
                .setMessage(getString(R.string.connecting))
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        showReconnectionDialog();
                    }
                })
                .create();
        connectingDialog.show(getSupportFragmentManager(), "waiting_dialog");
    }

    /**
     * The reference is cleared only when the dialog was showing, so a built but hidden one is
     * kept.
     */
    private void dismissWaitingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }
    }

    /**
     * Removes the entry keyed by the SSID value itself plus the current SSID and IP; with no
     * stored SSID nothing is removed.
     */
    private void removeDeviceWifiMsg() {
        SharedPreferences sp = PreferencesHelper.getSharedPreferences(getApplicationContext());
        String currentWifiSSID = sp.getString("current_wifi_ssid", null);
        if (!TextUtils.isEmpty(currentWifiSSID)) {
            PreferencesHelper.remove(getApplicationContext(), currentWifiSSID);
            PreferencesHelper.remove(getApplicationContext(), "current_wifi_ssid");
            PreferencesHelper.remove(getApplicationContext(), "current_ip");
        }
    }

    /**
     * 升级
     */
    public void onSelected(String path) {
        // Starts the firmware upload; an empty path or a file that does not exist ends with no
        // upload.
        LogUtils.e(tag, "/JL_OTA.bfu==getRootPathpath=" + path);
        if (TextUtils.isEmpty(path)) return;
        final File file = new File(path);

        if (!file.exists()) {
            ToastUtil.showToastLong("请在手机根目录放置JL_OTA.bfu 文件");
            return;
        }


        // The upload runs off the UI thread and reports through mUpgradeHandler; after a
        // successful upload a reset command is sent, and a code of 1 for it sends a second finish
        // message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (FTPClientUtil.getInstance().uploadFile(file.getName(), path, mUpgradeHandler)) {
                    mUpgradeHandler.sendEmptyMessage(MSG_UPLOAD_FINISH);
                    ClientManager.getClient().tryToResetDev(new SendResponse() {
                        @Override
                        public void onResponse(Integer code) {
                            if (code != 1) {
                                Dbug.e("OTA", "send reset cmd failed!");
                            } else {
                                mUpgradeHandler.sendEmptyMessage(MSG_UPLOAD_FINISH);
                            }
                        }
                    });
                } else {
                    mUpgradeHandler.sendEmptyMessage(MSG_UPLOAD_FAILED);
                }
            }
        }).start();
    }

    /**
     * 发送 G-sensor 校正指令
     *
     * @param client
     * @param response
     */

    public void tryToGensor(DeviceClient client, SendResponse response) {
        // Builds a PUT setting command on the GSENSOR_CORRECTION topic and sends it through the
        // given client; the result reaches the response callback.
        SettingCmd settingCmd = new SettingCmd();
        settingCmd.setTopic("GSENSOR_CORRECTION");
        settingCmd.setOperation("PUT");
        client.tryToPut(settingCmd, response);
    }

    /**
     * Scan results held from the last scanWifiInfo call.
     */
    private List<ScanResult> mWifiList;
    String TAG = "FlashActivity";

    // 扫描 Wi-Fi,找到上次连接过的设备热点后主动连接
    private void scanWifiInfo() {
        // Turns Wi-Fi on, requests a scan and reads the results; startScan is asynchronous, so the
        // list read here comes from an earlier scan.
        WifiManager wifiManager = (WifiManager) MainApplication.getApplication().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            LogUtils.e(TAG, "mWifiManager==null");
            LogUtils.e(TAG, "mWifiManager==null");
            return;
        }
        wifiManager.setWifiEnabled(true);
        wifiManager.startScan();
        mWifiList = wifiManager.getScanResults();
        if (mWifiList != null && mWifiList.size() > 0) {
            for (ScanResult result : mWifiList) {
                String ssid = Sp.getString(MyContants.WIFI);
                // Without a saved SSID it returns at the first result, so nothing is connected.
                if (TextUtils.isEmpty(ssid)) return;
                // Only the first result whose SSID equals the saved name is used, and the loop
                // ends after it.
                if (result.SSID.equals(ssid)) {

                    LogUtils.e(TAG, "主动去连接的wifi" + result.SSID);
                    connectWifi(result.SSID, "16881688", "WPA");

                    return;
                }
            }
        }
    }

    /**
     * Wraps the SSID and password in double quotes, the format WifiConfiguration uses for text
     * values, then picks the key fields by type: "WEP", "WPA" or "OPEN".
     */
    public void connectWifi(String ssid, String password, String type) {

        ssid = "\"" + ssid + "\"";
        password = "\"" + password + "\"";
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = ssid;
        switch (type) {
            case "WEP":
                wifiConfiguration.wepKeys[0] = password;
                wifiConfiguration.wepTxKeyIndex = 0;
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                break;
            case "WPA":
                wifiConfiguration.preSharedKey = password;
                break;
            case "OPEN":
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
        }
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Only networks already saved on the phone are used: the one whose quoted SSID matches is
        // enabled with others disabled, then Wi-Fi reconnects; with no match nothing happens.
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        LogUtils.e("list=" + list.size());
        for (WifiConfiguration item : list) {
            if (item.SSID != null && item.SSID.equals(ssid)) {

                LogUtils.e(TAG, "重新连接的wifi=" + ssid);
                wifiManager.disconnect();
                wifiManager.enableNetwork(item.networkId, true);
                wifiManager.reconnect();
                break;
            }
        }
    }
}
