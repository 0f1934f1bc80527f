// Stand-in for the stick's client library (com.jieli.lib.dv.control), written for this project.
package com.jieli.lib.dv.control;

import android.util.Log;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.ClientContext;
import com.jieli.lib.dv.control.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The control channel to the stick: one TCP connection carrying JSON lines.
 * App to stick: {"op":"PUT"|"GET","topic":"...","params":{"key":"value",...}}.
 * Stick to app: {"topic":"...","errorType":0,"params":{"key":"value",...}}.
 * Each tryToXxx sends one command and reports 1 to its SendResponse when the line was written,
 * 0 otherwise. State changes and messages reach the listeners on the main thread.
 */
public class DeviceClient {
    private static final String tag = "DeviceClient";
    private static final int CONNECT_TIMEOUT = 5000;

    private final List<OnNotifyListener> mNotifyListeners = new CopyOnWriteArrayList<>();
    private final List<OnConnectStateListener> mStateListeners = new CopyOnWriteArrayList<>();
    /** One sending thread, so commands leave in order and never on the caller's thread. */
    private final ThreadPoolExecutor mSender = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private volatile int mState = Constants.DEVICE_STATE_DISCONNECTED;
    private volatile String mAddress;
    private Socket mSocket;
    private Writer mWriter;

    public void registerNotifyListener(OnNotifyListener listener) {
        if (listener != null && !mNotifyListeners.contains(listener)) mNotifyListeners.add(listener);
    }

    public void unregisterNotifyListener(OnNotifyListener listener) {
        mNotifyListeners.remove(listener);
    }

    public void registerConnectStateListener(OnConnectStateListener listener) {
        if (listener != null && !mStateListeners.contains(listener)) mStateListeners.add(listener);
    }

    public void unregisterConnectStateListener(OnConnectStateListener listener) {
        mStateListeners.remove(listener);
    }

    public int getState() {
        return mState;
    }

    public boolean isConnected() {
        return mState == Constants.DEVICE_STATE_CONNECTED;
    }

    /** The stick's address given to the last create(). */
    public String getAddress() {
        return mAddress;
    }

    /**
     * Connects the control channel in the background; ignored while connecting or connected.
     */
    public synchronized void create(final String address, final int port) {
        if (mState == Constants.DEVICE_STATE_CONNECTING || mState == Constants.DEVICE_STATE_CONNECTED) {
            Log.w(tag, "create ignored, state=" + mState);
            return;
        }
        mAddress = address;
        final Socket socket = new Socket();
        mSocket = socket;
        setState(Constants.DEVICE_STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket, address, port);
            }
        }, tag).start();
    }

    /** Closes the control channel; listeners hear DEVICE_STATE_DISCONNECTED if it was open. */
    public void close() {
        Socket socket;
        synchronized (this) {
            socket = mSocket;
            mSocket = null;
            mWriter = null;
            if (socket == null) return;
            setState(Constants.DEVICE_STATE_DISCONNECTED);
        }
        closeQuietly(socket);
    }

    private void receive(Socket socket, String address, int port) {
        boolean connected = false;
        try {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
            synchronized (this) {
                if (mSocket != socket) return;
                mWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                connected = true;
                setState(Constants.DEVICE_STATE_CONNECTED);
            }
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                dispatch(line);
            }
        } catch (IOException e) {
            Log.w(tag, "control channel: " + e);
        } finally {
            closeQuietly(socket);
        }
        synchronized (this) {
            // A socket replaced or closed by the app reports nothing more.
            if (mSocket != socket) return;
            mSocket = null;
            mWriter = null;
            setState(connected ? Constants.DEVICE_STATE_DISCONNECTED : Constants.DEVICE_STATE_CONNECT_FAILED);
        }
    }

    private void dispatch(String line) {
        try {
            JSONObject json = new JSONObject(line);
            Map<String, String> params = null;
            JSONObject p = json.optJSONObject("params");
            if (p != null) {
                params = new HashMap<>();
                for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, p.getString(key));
                }
            }
            final NotifyInfo info = new NotifyInfo(json.getString("topic"), json.optInt("errorType"), params);
            ClientContext.post(new Runnable() {
                @Override
                public void run() {
                    for (OnNotifyListener listener : mNotifyListeners) {
                        listener.onNotify(info);
                    }
                }
            });
        } catch (JSONException e) {
            Log.e(tag, "bad message: " + line);
        }
    }

    private void setState(final int state) {
        mState = state;
        ClientContext.post(new Runnable() {
            @Override
            public void run() {
                for (OnConnectStateListener listener : mStateListeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    private void send(final String op, final String topic, final Map<String, String> params,
                      final SendResponse response) {
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                int result = 0;
                Writer writer;
                synchronized (DeviceClient.this) {
                    writer = mWriter;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("op", op);
                    json.put("topic", topic);
                    json.put("params", new JSONObject(params == null ? new HashMap<String, String>() : params));
                    if (writer != null) {
                        writer.write(json.toString() + "\n");
                        writer.flush();
                        result = 1;
                    }
                } catch (IOException | JSONException e) {
                    Log.e(tag, "send " + topic + " failed: " + e);
                }
                if (response != null) {
                    final int code = result;
                    ClientContext.post(new Runnable() {
                        @Override
                        public void run() {
                            response.onResponse(code);
                        }
                    });
                }
            }
        });
    }

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static String flag(boolean on) {
        return on ? "1" : "0";
    }

    public void tryToAccessDevice(String appVersion, SendResponse response) {
        send("PUT", "APP_ACCESS", params("type", "1", "ver", appVersion), response);
    }

    public void tryToSyncDevDate(String dateTime, SendResponse response) {
        send("PUT", "DATE_TIME", params("date", dateTime), response);
    }

    public void tryToSetLanguage(String languageCode, SendResponse response) {
        send("PUT", "LANGUAGE", params("lag", languageCode), response);
    }

    public void tryToKeepAlive(SendResponse response) {
        send("PUT", "CTP_KEEP_ALIVE", null, response);
    }

    public void tryToRequestRecordState(SendResponse response) {
        send("GET", "VIDEO_CTRL", null, response);
    }

    public void tryToRecordVideo(boolean start, SendResponse response) {
        send("PUT", "VIDEO_CTRL", params("status", flag(start)), response);
    }

    public void tryToSaveCycVideo(SendResponse response) {
        send("PUT", "VIDEO_CYC_SAVEFILE", null, response);
    }

    public void tryToTakePhoto(SendResponse response) {
        send("PUT", "PHOTO_CTRL", null, response);
    }

    /** Camera type 0 opens the front stream, 1 the rear one. */
    public void tryToOpenRTStream(int cameraType, int format, int width, int height, int fps,
                                  SendResponse response) {
        send("PUT", cameraType == 1 ? "OPEN_PULL_RT_STREAM" : "OPEN_RT_STREAM",
                params("format", String.valueOf(format), "w", String.valueOf(width),
                        "h", String.valueOf(height), "fps", String.valueOf(fps)), response);
    }

    public void tryToCloseRTStream(int cameraType, SendResponse response) {
        send("PUT", cameraType == 1 ? "CLOSE_PULL_RT_STREAM" : "CLOSE_RT_STREAM", null, response);
    }

    /** Asks where the stick's media list of that camera is; the answer names its HTTP path. */
    public void tryToRequestMediaFiles(int cameraType, SendResponse response) {
        send("GET", cameraType == 1 ? "BEHIND_MEDIA_FILES_LIST" : "FORWARD_MEDIA_FILES_LIST", null, response);
    }

    /** Turns projection (phone camera frames shown by the stick) on or off. */
    public void tryToStreamingPush(boolean open, int width, int height, int fps, SendResponse response) {
        send("PUT", "NET_SCR", params("status", flag(open), "w", String.valueOf(width),
                "h", String.valueOf(height), "fps", String.valueOf(fps)), response);
    }

    public void tryToRTIntercom(boolean open, SendResponse response) {
        send("PUT", "RT_TALK_CTL", params("status", flag(open)), response);
    }

    /** Asks the stick to restart, e.g. to apply an uploaded firmware. */
    public void tryToResetDev(SendResponse response) {
        send("PUT", "SYSTEM_RESET", null, response);
    }

    public void tryToPut(SettingCmd cmd, SendResponse response) {
        send(cmd.getOperation(), cmd.getTopic(), cmd.getParams(), response);
    }
}
