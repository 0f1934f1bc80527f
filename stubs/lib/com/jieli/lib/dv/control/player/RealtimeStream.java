// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control.player;

import android.util.Log;

import com.jieli.lib.dv.control.utils.ClientContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the stick's live stream, over TCP (create(port, address): the app connects to the
 * stick) or UDP (create(port): the stick sends to this port). Each frame, in a TCP stream or one
 * per datagram, is a big-endian header followed by its payload:
 * int length, byte type (1 = JPEG, 2 = 16-bit PCM), byte channel, int sequence, int timestamp
 * (unsigned).
 * Video frames go to the listeners; after configure() the stream is also relayed as RTP to local
 * ports.
 */
public class RealtimeStream {
    private static final String tag = "RealtimeStream";
    private static final int TYPE_JPEG = 1;
    private static final int TYPE_PCM = 2;
    /** The first frame arrived. */
    private static final int STATE_START = 2;
    /** The stream ended without close(): the stick stopped it, it timed out or it failed. */
    private static final int STATE_STOP = 5;
    private static final int ERROR_TIMEOUT = 1;
    private static final int ERROR_IO = 2;
    private static final int MAX_FRAME = 8 * 1024 * 1024;

    private final List<OnRealTimeListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile Closeable mSource;
    private volatile RtpRelay mRelay;
    private volatile boolean mReceiving;
    private volatile int mSoTimeout = 5000;
    private volatile boolean mDeviceTimestamp;
    private volatile int mWidth = 640;
    private volatile int mHeight = 480;
    private volatile int mFrameRate = 30;
    private volatile int mSampleRate = 8000;

    public void registerStreamListener(OnRealTimeListener listener) {
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public void unregisterStreamListener(OnRealTimeListener listener) {
        mListeners.remove(listener);
    }

    /** Receives UDP datagrams on the given local port. */
    public boolean create(int port) {
        close();
        try {
            DatagramSocket socket = new DatagramSocket(port);
            socket.setSoTimeout(mSoTimeout);
            start(socket);
            return true;
        } catch (IOException e) {
            Log.e(tag, "create udp " + port + ": " + e);
            return false;
        }
    }

    /** Connects to the stick's stream port over TCP. */
    public boolean create(int port, String address) {
        close();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, port), mSoTimeout);
            socket.setSoTimeout(mSoTimeout);
            start(socket);
            return true;
        } catch (IOException e) {
            Log.e(tag, "create tcp " + address + ":" + port + ": " + e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    /** Longest wait for a frame before the stream counts as stopped. */
    public void setSoTimeout(int millis) {
        mSoTimeout = millis;
        try {
            Closeable source = mSource;
            if (source instanceof Socket) ((Socket) source).setSoTimeout(millis);
            if (source instanceof DatagramSocket) ((DatagramSocket) source).setSoTimeout(millis);
        } catch (IOException e) {
            Log.e(tag, "setSoTimeout: " + e);
        }
    }

    /**
     * true: listeners get the stick's timestamp of each frame; false: milliseconds since the
     * stream was created.
     */
    public void useDeviceTimestamp(boolean use) {
        mDeviceTimestamp = use;
    }

    /** Relays the stream as RTP to these local ports (video, audio). */
    public void configure(int rtpVideoPort, int rtpAudioPort) {
        try {
            RtpRelay old = mRelay;
            mRelay = new RtpRelay(rtpVideoPort, rtpAudioPort);
            if (old != null) old.close();
        } catch (IOException e) {
            Log.e(tag, "configure: " + e);
        }
    }

    /** The frame size put in the RTP/JPEG headers. */
    public void setResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** The frame rate that paces the RTP video clock (90 kHz). */
    public void setFrameRate(int fps) {
        mFrameRate = fps;
    }

    /** The sample rate of the stick's PCM, which sizes the RTP audio packets. */
    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    /** True from the first frame of the created stream until it ends or is closed. */
    public boolean isReceiving() {
        return mReceiving;
    }

    public synchronized void close() {
        Closeable source = mSource;
        mSource = null;
        mReceiving = false;
        RtpRelay relay = mRelay;
        mRelay = null;
        if (relay != null) relay.close();
        if (source != null) {
            try {
                source.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized void start(final Closeable source) {
        mSource = source;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(source);
            }
        }, tag).start();
    }

    private void receive(Closeable source) {
        long startTime = System.currentTimeMillis();
        long frames = 0;
        String error = null;
        int what = ERROR_IO;
        try {
            DataInputStream in = null;
            DatagramPacket packet = null;
            if (source instanceof Socket) {
                in = new DataInputStream(new BufferedInputStream(((Socket) source).getInputStream()));
            } else {
                packet = new DatagramPacket(new byte[65536], 65536);
            }
            while (mSource == source) {
                if (packet != null) {
                    ((DatagramSocket) source).receive(packet);
                    in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                }
                int length = in.readInt();
                int type = in.readUnsignedByte();
                int channel = in.readUnsignedByte();
                long sequence = in.readInt() & 0xffffffffL;
                long timestamp = in.readInt() & 0xffffffffL;
                if (length < 0 || length > MAX_FRAME) throw new IOException("bad frame length " + length);
                byte[] data = new byte[length];
                in.readFully(data);
                if (frames++ == 0) {
                    mReceiving = true;
                    postState(STATE_START);
                }
                RtpRelay relay = mRelay;
                if (type == TYPE_PCM) {
                    if (relay != null) relay.sendPcm(data, mSampleRate);
                    continue;
                }
                long time = mDeviceTimestamp ? timestamp : System.currentTimeMillis() - startTime;
                for (OnRealTimeListener listener : mListeners) {
                    listener.onVideo(type, channel, data, sequence, time);
                }
                if (relay != null && type == TYPE_JPEG) {
                    relay.sendJpeg(data, mWidth, mHeight, frames * 90000 / Math.max(1, mFrameRate));
                }
            }
        } catch (SocketTimeoutException e) {
            what = ERROR_TIMEOUT;
            error = "no frame for " + mSoTimeout + " ms";
        } catch (EOFException e) {
            Log.i(tag, "stream ended by the stick");
        } catch (IOException e) {
            error = e.toString();
        }
        synchronized (this) {
            if (mSource != source) return; // closed by the app
            close();
        }
        if (error != null) postError(what, error);
        postState(STATE_STOP);
    }

    private void postState(final int state) {
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                for (OnRealTimeListener listener : mListeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    private void postError(final int what, final String msg) {
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                for (OnRealTimeListener listener : mListeners) {
                    listener.onError(what, msg);
                }
            }
        });
    }
}
