/*
 * Wraps Wi-Fi Direct for the app. A shared instance opens a P2P channel on the main looper and
 * registers a broadcast receiver when it is built. The receiver forwards state, peer, connection
 * and this-device changes to the single listener, and records the peer of the current group.
 * release() unregisters the receiver and clears the shared instance, so the next getInstance call
 * builds a new helper.
 */
package com.fenbetia.earstick.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Wi-Fi Direct: follows the system's P2P broadcasts from creation until release(), keeps the
 * connected peer and reports state, peers and connection to the registered listener.
 */
public class WifiP2pHelper {
    private static final String TAG = "WifiP2pHelper";
    private static WifiP2pHelper sInstance;

    private final Context mContext;
    private final WifiP2pManager mManager;
    private final WifiP2pManager.Channel mChannel;
    private IWifiDirectListener mListener;
    private WifiP2pDevice mConnectDevice;

    public static synchronized WifiP2pHelper getInstance(Context context) {
        if (sInstance == null) {
            // Built with the application context, so the receiver registered in the constructor
            // outlives any one activity until release().
            sInstance = new WifiP2pHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private WifiP2pHelper(Context context) {
        mContext = context;
        mManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // With no P2P service the channel stays null; connectP2pDevice then reports failure
        // instead of calling the manager.
        mChannel = mManager == null ? null : mManager.initialize(context, Looper.getMainLooper(), null);
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        mContext.registerReceiver(mReceiver, filter);
    }

    public void registerWifiDirectListener(IWifiDirectListener listener) {
        // Only one listener is kept: registering another replaces it, and null stops the
        // forwarding.
        mListener = listener;
    }

    public void connectP2pDevice(WifiP2pDevice device, WifiP2pManager.ActionListener listener) {
        if (mManager == null || device == null) {
            if (listener != null) {
                // Reports ERROR through the caller's listener, so a missing service or device ends
                // the same way as a failed connect.
                listener.onFailure(WifiP2pManager.ERROR);
            }
            return;
        }
        Dbug.i(TAG, "connectP2pDevice: " + device.deviceName);
        WifiP2pConfig config = new WifiP2pConfig();
        // Only the peer's MAC address identifies the target. The result of the request arrives
        // through listener, while the connection itself shows up later as a connection-changed
        // broadcast.
        config.deviceAddress = device.deviceAddress;
        mManager.connect(mChannel, config, listener);
    }

    /**
     * The peer of the current P2P group, or null when not connected.
     */
    public WifiP2pDevice getConnectWifiDevice() {
        return mConnectDevice;
    }

    public void release() {
        // The shared slot is cleared only if it still holds this helper, so releasing an old
        // helper cannot drop a newer one.
        synchronized (WifiP2pHelper.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so release() must be called once per helper.
        mContext.unregisterReceiver(mReceiver);
        mListener = null;
        mConnectDevice = null;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // The listener is read once, so every branch handling this broadcast uses the same
            // one.
            IWifiDirectListener listener = mListener;
            switch (action) {
                case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                    int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                    Dbug.i(TAG, "p2p state=" + state);
                    if (listener != null) {
                        listener.onCallP2pStateChanged(state);
                    }
                    break;
                case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                    WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                    List<WifiP2pDevice> deviceList = new ArrayList<>();
                    if (peers != null) {
                        // Peers are copied into a new list, which is empty when the extra is
                        // missing, so the listener always gets a non-null list.
                        deviceList.addAll(peers.getDeviceList());
                    }
                    if (listener != null) {
                        listener.onCallP2pPeersChanged(deviceList);
                    }
                    break;
                case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                    // Cleared first, so a disconnected or incomplete broadcast leaves no stale
                    // peer.
                    mConnectDevice = null;
                    if (networkInfo != null && networkInfo.isConnected() && group != null) {
                        // As group owner the peer is the first client, or none yet; as a client
                        // the peer is the group owner.
                        if (group.isGroupOwner()) {
                            Collection<WifiP2pDevice> clients = group.getClientList();
                            if (!clients.isEmpty()) {
                                mConnectDevice = clients.iterator().next();
                            }
                        } else {
                            mConnectDevice = group.getOwner();
                        }
                    }
                    if (listener != null) {
                        listener.onCallP2pConnectionChanged((WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO));
                    }
                    break;
                case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                    if (listener != null) {
                        listener.onCallP2pDeviceChanged((WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
                    }
                    break;
            }
        }
    };
}
