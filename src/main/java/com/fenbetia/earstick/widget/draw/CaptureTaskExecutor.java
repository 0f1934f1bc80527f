/*
 * Saves one bitmap as a photo on its own thread. run encodes the bitmap given to the constructor
 * to bytes and writes them to the app's camera Download folder, under a name from
 * AppUtils.getLocalPhotoName. If a listener was set before start, it receives the saved path
 * through ClientContext.post and is then cleared.
 */
package com.fenbetia.earstick.widget.draw;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.fenbetia.earstick.data.OnVideoCaptureListener;
import com.fenbetia.earstick.ui.MainApplication;
import com.fenbetia.earstick.util.AppUtils;
import com.fenbetia.earstick.util.ImgUtils;
import com.fenbetia.earstick.util.LogUtils;
import com.jieli.lib.dv.control.utils.ClientContext;

import java.io.File;

/**
 * bitmap的处理流程
 */

public class CaptureTaskExecutor extends Thread {


    private Bitmap bitmap;

    public CaptureTaskExecutor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        //写文件
        write(ImgUtils.bitmap2Bytes(bitmap));
    }

    OnVideoCaptureListener onCaptureListener = null;

    public void setOnCaptureListener(OnVideoCaptureListener onCaptureListener) {
        this.onCaptureListener = onCaptureListener;
    }

    String mCurrentFilePath;

    public boolean write(final byte[] data) {
        handleCapturing(data);
        return true;
    }

    public String getPath() {
        return mCurrentFilePath;
    }

    private void handleCapturing(final byte[] data) {
        // The folder is built from the app name, UUID and camera directory, and RecordTaskExecutor
        // uses the same folder for its video files.
        String filePath = AppUtils.splicingFilePath(MainApplication.getApplication().getAppName(), MainApplication.getApplication().getUUID(), MainApplication.getApplication().getCameraDir(), "Download");
        filePath += File.separator + AppUtils.getLocalPhotoName();
        if (!TextUtils.isEmpty(filePath)) {
            AppUtils.bytesToFile(data, filePath);
            // The path is stored only after the bytes are written, so getPath stays null until a
            // write has been done.
            mCurrentFilePath = filePath;
            if (onCaptureListener != null) {
                ClientContext.post(new Runnable() {
                    @Override
                    public void run() {
                        // mCurrentFilePath is read when the posted task runs, not when it is
                        // posted, so it gives the latest path at that moment.
                        onCaptureListener.onCompleted(mCurrentFilePath);
                        onCaptureListener = null;
                    }
                });
            }
            LogUtils.e("拍照=" + mCurrentFilePath);
        }

    }

    public String getmCurrentFilePath() {
        return mCurrentFilePath;
    }
}
