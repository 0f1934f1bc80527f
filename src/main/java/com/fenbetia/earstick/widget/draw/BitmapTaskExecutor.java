package com.fenbetia.earstick.widget.draw;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.fenbetia.earstick.bean.BitmapDataBean;
import com.fenbetia.earstick.util.ImgUtils;
import com.fenbetia.earstick.util.LogUtils;
import com.fenbetia.earstick.widget.MySurfaceView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * bitmap的处理流程
 */

public class BitmapTaskExecutor extends Thread {

    private boolean isRunning = true;
    private BlockingQueue<BitmapDataBean> bitmapBlockingQueue;
    private final Paint mPaint;
    MySurfaceView mySurfaceView;
    private CaptureTaskExecutor mCaptureTask;
    private RecordTaskExecutor mRecordTask;
    private int width = 0;


    public BitmapTaskExecutor(MySurfaceView mySurfaceView, int width) {
        this.width = width;
        bitmapBlockingQueue = new LinkedBlockingQueue<>();
        this.mySurfaceView = mySurfaceView;
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);
        mPaint.setAntiAlias(true);
    }

    public void quit() {
        isRunning = false;
        mySurfaceView = null;
        interrupt();
    }


    /**
     * Takes each queued frame, decodes it and rounds it at its angle, then mirrors it if needed.
     * The view's draw queue gets the result, while capture and recording get the decoded bitmap.
     */
    @Override
    public void run() {
        while (isRunning) {
            BitmapDataBean bitmapDataBean;
            try {
                bitmapDataBean = bitmapBlockingQueue.take();
            } catch (InterruptedException e) {
                // Only an interrupt after quit() ends the loop. Any other interrupt just goes back
                // to take().
                if (!isRunning) {
                    this.interrupt();
                    break;
                }
                continue;
            }
            Bitmap bitmap = ImgUtils.bytes2Bitmap(bitmapDataBean.data);
            float angle = bitmapDataBean.Angle;

            boolean mirror = AngleHelper.getInstance().getReversal();
            Bitmap displayBitmap = ImgUtils.toRoundBitmap(bitmap, angle, mPaint);
            if (mirror) {
                //需要反转
                Matrix matrix = new Matrix();
                // A scale of -1 on x flips the image horizontally. The rounded bitmap is recycled
                // once the mirrored copy exists, so only the new bitmap goes on.
                matrix.setScale(-1, 1);
                Bitmap mirrored = Bitmap.createBitmap(displayBitmap, 0, 0, displayBitmap.getWidth(), displayBitmap.getHeight(), matrix, true);
                displayBitmap.recycle();
                displayBitmap = mirrored;
            }
            // quit() clears mySurfaceView, so a frame that finishes after quit ends the thread
            // here instead of being delivered.
            // The field is read once, as quit() may clear it from another thread meanwhile.
            MySurfaceView surfaceView = mySurfaceView;
            if (surfaceView==null) return;
            surfaceView.getQueue().add(displayBitmap);
            // Capture and recording receive the decoded bitmap, not the rounded or mirrored bitmap.
            surfaceView.saveCapture(bitmap);
            if (surfaceView.isRecord()) {
                //录制
                LogUtils.e(bitmap.getWidth() + "bitmap 地址=" + bitmap.getHeight());
                surfaceView.addRecordBitmap(bitmap);
            }

        }

    }

    public void addData(BitmapDataBean data) {
        bitmapBlockingQueue.add(data);
    }
}
