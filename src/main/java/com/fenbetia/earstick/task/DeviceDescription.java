/*
 * Runs once as its own thread. It builds the URL from the current client address and downloads the
 * file into the cache folder, with five-second connect and read timeouts. It then posts one result
 * to the main thread: the local path on success, or an error text on failure.
 */
package com.fenbetia.earstick.task;

import android.os.Handler;
import android.os.Looper;

import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.util.ClientManager;
import com.fenbetia.earstick.util.Dbug;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Downloads the device's description file (http://&lt;device&gt;:8080/dev_desc.txt) into the app's
 * cache folder. The result is posted to the main thread, so a callback set right after start()
 * still gets it.
 */
public class DeviceDescription extends Thread {
    private static final String TAG = "DeviceDescription";
    private static final String DESC_FILE_NAME = "dev_desc.txt";
    private static final int TIMEOUT_MS = 5000;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read only inside the runnable posted to the main thread. If it is still null at that point,
     * the result is dropped.
     */
    private OnResultCallback mOnResultCallback;

    public interface OnResultCallback {
        void onResponse(String path);

        void onFailure(String msg);
    }

    public DeviceDescription() {
        super(TAG);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        mOnResultCallback = callback;
    }

    @Override
    public void run() {
        // The file name is fixed, so each download replaces the previous copy in the cache folder.
        final File file = new File(MainApplication.getApplication().getCacheDir(), DESC_FILE_NAME);
        String url = "http://" + ClientManager.getClient().getAddress() + ":8080/" + DESC_FILE_NAME;
        String error = null;
        try {
            FileUtils.copyURLToFile(new URL(url), file, TIMEOUT_MS, TIMEOUT_MS);
            Dbug.i(TAG, "downloaded " + url + " to " + file.getPath());
        } catch (IOException e) {
            error = "fail to download " + url + ": " + e;
            Dbug.e(TAG, error);
        }
        // Copied to a final local so the anonymous runnable can capture it; null here means the
        // download succeeded.
        final String failure = error;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnResultCallback == null) {
                    return;
                }
                if (failure == null) {
                    mOnResultCallback.onResponse(file.getPath());
                } else {
                    mOnResultCallback.onFailure(failure);
                }
            }
        });
    }
}
