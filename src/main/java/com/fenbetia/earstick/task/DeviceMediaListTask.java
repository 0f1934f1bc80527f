/*
 * Keeps one HandlerThread, created and started by getInstance(), whose handler runs requests one
 * at a time in the order they were posted. Each request builds an HTTP URL from the current client
 * address and reads the whole response as UTF-8 text, with five-second timeouts. It then posts
 * either the text or an error message to the main thread.
 */
package com.fenbetia.earstick.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.Dbug;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Fetches media list files from the device over HTTP (port 8080) on its own thread, one request
 * after another, and reports each text on the main thread. quit() ends the thread; the next
 * getInstance() starts a new one.
 */
public class DeviceMediaListTask extends HandlerThread {
    private static final String TAG = "DeviceMediaListTask";
    private static final int TIMEOUT_MS = 5000;
    /**
     * quit() clears this under the class lock that getInstance() also takes, so after a quit the
     * next getInstance() builds and starts a fresh thread.
     */
    private static DeviceMediaListTask sInstance;

    private final Handler mWorkHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface OnResultCallback {
        void onSuccess(String mediaList);

        void onFailure(String msg);
    }

    public static synchronized DeviceMediaListTask getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceMediaListTask();
        }
        return sInstance;
    }

    private DeviceMediaListTask() {
        super(TAG);
        // The thread must be started before getLooper(), which waits until the looper exists. The
        // work handler is built on that looper, so posted requests run on this thread.
        start();
        mWorkHandler = new Handler(getLooper());
    }

    /**
     * @param path the list file's path on the device's HTTP server, e.g. "DCIM/list.json"
     */
    public void requestMediaFiles(final String path, final OnResultCallback callback) {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                // Leading slashes are stripped, so "/DCIM/list.json" and "DCIM/list.json" give the
                // same request path. A null path asks for the server root.
                String relative = path == null ? "" : path.replaceFirst("^/+", "");
                // The address is read when the request runs, not when it is posted.
                String url = "http://" + ClientManager.getClient().getAddress() + ":8080/" + relative;
                String text = null;
                String error = null;
                try {
                    URLConnection connection = new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    try (InputStream in = connection.getInputStream()) {
                        text = IOUtils.toString(in, StandardCharsets.UTF_8);
                    }
                } catch (IOException e) {
                    error = "fail to get " + url + ": " + e;
                    Dbug.e(TAG, error);
                }
                final String result = text;
                final String failure = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the download still happens; only the report is
                        // skipped.
                        if (callback == null) {
                            return;
                        }
                        if (failure == null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(failure);
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean quit() {
        synchronized (DeviceMediaListTask.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
        // Looper.quit drops requests still waiting in the queue, and posts made after quit are not
        // run.
        return super.quit();
    }
}
