/*
 * Runs as a started Android service that links the app to the shared device client. onCreate
 * registers it as the client's notify listener and connect-state listener; onStartCommand then
 * reads the integer extra "service_command" to connect to an IP (1), stop the command handler and
 * app resources (2), or toggle file logging (3). Device notifications go through onNotify to
 * CommandHandler and then CommandBus, and connect-state changes send app broadcasts. Both
 * onDestroy and onTaskRemoved run release, which unregisters the listeners and releases the
 * client.
 */
package com.fenbetia.earstick.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.fenbetia.earstick.bean.event.ConnectCreateEvent;
import com.fenbetia.earstick.device.cmd.CommandBus;
import com.fenbetia.earstick.device.cmd.CommandHandler;
import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.Dbug;
import com.fenbetia.earstick.util.FileUtil;
import com.fenbetia.earstick.util.LogRecorder;
import com.fenbetia.earstick.util.LogUtils;
import com.fenbetia.earstick.util.PreferencesHelper;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Constants;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

/**
 * 定义通信Service
 */
public class CommunicationService extends Service implements OnNotifyListener {
    private static final String tag = CommunicationService.class.getSimpleName();

    /**
     * Non-null only while a recorder built by openOrCloseLog exists; release stops it and sets it
     * back to null.
     */
    private LogRecorder mLogRecorder;
    /**
     * Set in onCreate; clearResource and the connected-state branch read it, so both rely on
     * onCreate having run.
     */
    private MainApplication mApplication;
    private CommandHandler mCommandHandler;


    @Override
    public void onCreate() {
        super.onCreate();
        Dbug.e(tag, "=======CommunicationService onCreate=====");
        ClientManager.getClient().registerNotifyListener(this);
        ClientManager.getClient().registerConnectStateListener(connectStateListener);
        mApplication = MainApplication.getApplication();
        mCommandHandler = new CommandHandler(this);

        // When the "log_settings" preference is on, the service sends itself command 3;
        // mLogRecorder is still null at this point, so that command starts logging rather than
        // stopping it.
        SharedPreferences sp = PreferencesHelper.getSharedPreferences(mApplication);
        boolean isEnabled = sp.getBoolean("log_settings", false);
        if (isEnabled) {
            Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
            intent.putExtra("service_command", 3);
            startService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart a START_STICKY service with a null intent; that case does nothing
        // and keeps the sticky mode.
        if (intent == null) return START_STICKY;
        // A missing extra yields -1, which reaches the default case and does nothing.
        final int cmd = intent.getIntExtra("service_command", -1);
        LogUtils.i(tag, "onStartCommand: cmd=" + cmd);
        switch (cmd) {
            // connect device
            case 1:
                boolean isConnected = ClientManager.getClient().isConnected();
                String deviceIp = intent.getStringExtra("device_ip");

                LogUtils.w(tag, "Second, 2connect device IP=" + deviceIp + ", isConnected=" + isConnected);
                // A connect command while already connected does nothing, so create is not called
                // a second time.
                if (!isConnected) {
                    LogUtils.e(tag, "创建连接=" + deviceIp + ", isConnected=" + isConnected);

                    // From Lollipop the connection waits for a Wi-Fi network picked by a request;
                    // earlier versions connect at once on the default network.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkRequest request = null;
                        // A default request demands internet capability, so removing it lets a
                        // Wi-Fi network without internet access match; only the Wi-Fi transport
                        // remains.
                        request = new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                                .build();
                        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                Dbug.i(tag, "onAvailable.... ");
                                // The callback is unregistered after the first match. From API
                                // 23 the process is bound to that network so its sockets,
                                // including create(), use it. Otherwise the older process-default
                                // call is used.
                                if (connMgr != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    connMgr.unregisterNetworkCallback(this);
                                    connMgr.bindProcessToNetwork(network);
                                } else {
                                    connMgr.unregisterNetworkCallback(this);
                                    ConnectivityManager.setProcessDefaultNetwork(network);
                                }
                                LogUtils.e(tag, "create?????=" + deviceIp + ", create=");
                                // The client connects to the given IP on port 3333, and a
                                // ConnectCreateEvent is posted right after so subscribers learn a
                                // connection was started; later state changes reach
                                // connectStateListener.
                                ClientManager.getClient().create(deviceIp, 3333);
                                EventBus.getDefault().post(new ConnectCreateEvent());
                            }
                        };

                        // If the system service is missing, nothing is registered and no
                        // connection is created.
                        if (connMgr != null) {
                            connMgr.registerNetworkCallback(request, networkCallback);
                        }
                    } else {

                        ClientManager.getClient().create(deviceIp, 3333);
                        EventBus.getDefault().post(new ConnectCreateEvent());
                    }
                }
                break;

            // close service
            case 2:
                // Only stops the handler and app resources; the service keeps running with its
                // listeners still registered.
                clearResource();
                break;

            // open or close log
            case 3:
                openOrCloseLog();
                break;

            default:
                break;
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and registers the listeners anew.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is driven only through startService
        // intents.
        return null;
    }

    @Override
    public void onDestroy() {
        Dbug.w(tag, "onDestroy=============");
        release();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Dbug.w(tag, "onTaskRemoved=============");
        // release runs as the app's task is removed; stopSelf then destroys the service, and
        // onDestroy calls release a second time.
        release();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only logs the trim level; nothing is freed here.
        LogUtils.e(tag, "onTrimMemory=" + level);
    }

    @Override
    public void onNotify(NotifyInfo response) {
        if (response == null) return;
        // Heartbeat, sensor angle and battery topics are left out of the log; every other
        // notification is written in full.
        if (!"CTP_KEEP_ALIVE".equals(response.getTopic())//心跳包
                && !"SENSOR_ANGLE".equals(response.getTopic())
                && !"BAT_STATUS".equals(response.getTopic())//电池
        ) {
            LogUtils.w(tag, "Device Notify=" + response);
        }
        // The notify listener is registered in onCreate before the handler is built, so this guard
        // covers a notification that arrives in between.
        if (mCommandHandler == null) {
            mCommandHandler = new CommandHandler(this);
        }
        // A non-zero error type takes the error path and zero takes the normal handler; either way
        // the notification then goes on to CommandBus.
        if (response.getErrorType() != 0) {
            mCommandHandler.handleErrorCommand(response);
        } else {
            mCommandHandler.handleCommand(response);
        }
        CommandBus.getInstance().notify(response);
    }


    private OnConnectStateListener connectStateListener = new OnConnectStateListener() {
        @Override
        public void onStateChanged(Integer state) {
            Dbug.e(tag, "ConnectState=" + Constants.getConnectDescription(state));
            switch (state) {
                // connected
                case Constants.DEVICE_STATE_CONNECTED:
                    // Announces the connection by broadcast before asking the device for access.
                    sendBroadcast(new Intent("com.jieli.dv.running2_ctp_connected"));
                    // The access request carries the app version. code 1 means success, as in
                    // the other send callbacks.
                    ClientManager.getClient().tryToAccessDevice(
                            String.valueOf(mApplication.getAppVersion()),
                            new SendResponse() {
                                @Override
                                public void onResponse(Integer code) {
                                    if (code != 1) {
                                        Dbug.e(tag, "Send failed!!!");
                                    }
                                }
                            });
                    break;

                // disconnected
                case Constants.DEVICE_STATE_DISCONNECTED:
                case Constants.DEVICE_STATE_CONNECT_FAILED:
                // The raw states 3 and 4 are handled the same as disconnect and connect failure.
                case 3:
                case 4:
                    // Each of these states sends the timeout broadcast, then stops the heartbeat
                    // if a handler exists.
                    sendBroadcast(new Intent("com.jieli.dv.running2_connection_timeout"));
                    Dbug.e(tag, "stop mHeartbeatTask:state=" + state);
                    LogUtils.e("关闭心跳");
                    if (mCommandHandler != null) {
                        mCommandHandler.stopHeartBeatTask();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shared by command 2 and release: stops the command handler, then frees app-wide resources
     * through MainApplication.
     */
    private void clearResource() {
        Dbug.w(tag, "clearResource");
        if (mCommandHandler != null) {
            mCommandHandler.stopCommandHandler();
        }
        mApplication.releaseAppResource();
    }

    /**
     * Tears down in order: listeners first, so no further callbacks reach this service, then the
     * log recorder, the handler and app resources, and last the client through
     * ClientManager.release.
     */
    private void release() {
        Dbug.e(tag, "======= (( release )) =====");
        ClientManager.getClient().unregisterNotifyListener(this);
        ClientManager.getClient().unregisterConnectStateListener(connectStateListener);
        if (mLogRecorder != null) {
            mLogRecorder.stop();
            mLogRecorder = null;
        }
        clearResource();

        ClientManager.release();
    }


    private void openOrCloseLog() {
        // getExternalFilesDir returns null when shared storage is unavailable; logging is then
        // neither started nor stopped.
        File docDir = getExternalFilesDir(null);
        if (docDir == null) {
            Dbug.e(tag, "Open or close log failed");
            return;
        }
        String path = docDir.getAbsolutePath() + "/logs";
        // A non-null recorder means logging is on, so this call turns it off: it stops a running
        // recorder and deletes the whole logs folder.
        if (mLogRecorder != null) {
            if (mLogRecorder.isRunning()) {
                mLogRecorder.stop();
                mLogRecorder = null;
            }
            File file = new File(path);
            if (file.exists() && !FileUtil.deleteFile(file)) {
                Dbug.e(tag, "Delete failed:" + path);
            }
        } else {
            // Otherwise a recorder is built that writes files prefixed "log" into the logs folder,
            // with a size limit of 1024 * 2 = 2048, level INFO, a null filter tag and this
            // process's PID.
            mLogRecorder = new LogRecorder.Builder(this).setLogFolderPath(path)
                    .setLogFileNamePrefix("log")
                    .setLogFileSizeLimitation(1024 * 2)
                    .setLogLevel(Log.INFO)
                    .addLogFilterTag(null)
                    .setPID(android.os.Process.myPid()).build();
            mLogRecorder.start();
        }
    }
}
