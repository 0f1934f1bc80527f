// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.intercom;

import android.util.Log;

import com.jieli.lib.dv.control.projection.OnSendStateListener;
import com.jieli.lib.dv.control.utils.ClientContext;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Sends the phone's microphone audio (the PCM chunks given to send(), one per datagram) to the
 * stick's intercom port over UDP, from its own sending thread.
 */
public class IntercomManager {
    private static final String tag = "IntercomManager";
    private static final int PORT = 2230;
    /** Reported to the OnSendStateListener when sending fails and the sending thread ends. */
    private static final int STATE_SEND_FAILED = -1;
    private static IntercomManager sInstance;

    private final String mAddress;
    private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>();
    private DatagramSocket mSocket;
    private Thread mSendThread;
    private volatile OnSendStateListener mListener;

    private IntercomManager(String address) {
        mAddress = address;
    }

    /** The sender to the stick at this address. */
    public static synchronized IntercomManager getInstance(String address) {
        if (sInstance != null && !Objects.equals(sInstance.mAddress, address)) {
            sInstance.closeClient();
        }
        if (sInstance == null) {
            sInstance = new IntercomManager(address);
        }
        return sInstance;
    }

    public void setOnSendStateListener(OnSendStateListener listener) {
        mListener = listener;
    }

    public synchronized void initSendThread() {
        if (mSendThread != null) return;
        mQueue.clear();
        mSendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendLoop();
            }
        }, tag);
        mSendThread.start();
    }

    /** Queues one chunk of audio while the sending thread runs. */
    public synchronized void send(byte[] data) {
        if (mSendThread != null && data != null) {
            mQueue.offer(data.clone());
        }
    }

    public synchronized void stopSendDataThread() {
        if (mSendThread != null) {
            mSendThread.interrupt();
            mSendThread = null;
        }
    }

    public void closeClient() {
        DatagramSocket socket;
        synchronized (this) {
            stopSendDataThread();
            socket = mSocket;
            mSocket = null;
        }
        if (socket != null) socket.close();
        synchronized (IntercomManager.class) {
            if (sInstance == this) sInstance = null;
        }
    }

    private void sendLoop() {
        try {
            InetAddress host = InetAddress.getByName(mAddress);
            DatagramSocket socket;
            synchronized (this) {
                if (mSocket == null) mSocket = new DatagramSocket();
                socket = mSocket;
            }
            while (!Thread.currentThread().isInterrupted()) {
                byte[] data = mQueue.take();
                socket.send(new DatagramPacket(data, data.length, host, PORT));
            }
        } catch (InterruptedException e) {
            Log.i(tag, "send thread stopped");
        } catch (IOException e) {
            Log.e(tag, "send failed: " + e);
            synchronized (this) {
                // Stopped or closed meanwhile: not a failure to report.
                if (mSendThread != Thread.currentThread()) return;
                mSendThread = null;
            }
            ClientContext.post(new Runnable() {
                @Override
                public void run() {
                    OnSendStateListener listener = mListener;
                    if (listener != null) listener.onState(STATE_SEND_FAILED, "intercom send failed");
                }
            });
        }
    }
}
